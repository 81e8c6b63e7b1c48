/*
 * Binds one book to onOpen as a no-argument function, such as a click handler.
 */
package com.zenlelin.ui.screens

import com.zenlelin.data.ReaderBookEntity

internal class ReaderScreenBookshelfClosure1x1x3x1x1(val onOpen: (ReaderBookEntity) -> Unit, val book: ReaderBookEntity) : () -> Unit {
    override fun invoke() {
        onOpen(book)
    }
}
