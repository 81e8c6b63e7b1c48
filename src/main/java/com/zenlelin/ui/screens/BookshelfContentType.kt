package com.zenlelin.ui.screens

import com.zenlelin.data.ReaderBookEntity

/** Maps a grid index to the content type of the book at that position. */
class BookshelfContentType(
    private val contentType: (ReaderBookEntity) -> Any?,
    private val items: List<ReaderBookEntity>,
) : (Int) -> Any? {
    /**
     * Looks up by position in items, so index must be within items.size or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
