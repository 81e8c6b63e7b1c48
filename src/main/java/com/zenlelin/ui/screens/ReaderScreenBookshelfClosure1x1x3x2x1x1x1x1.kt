/*
 * Binds one book to onDelete as a no-argument function, so each call deletes that same book.
 */
package com.zenlelin.ui.screens

import com.zenlelin.data.ReaderBookEntity

internal class ReaderScreenBookshelfClosure1x1x3x2x1x1x1x1(val onDelete: (ReaderBookEntity) -> Unit, val book: ReaderBookEntity) : () -> Unit {
    override fun invoke() {
        onDelete(book)
    }
}
