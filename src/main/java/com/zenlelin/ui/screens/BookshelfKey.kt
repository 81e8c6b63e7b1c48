package com.zenlelin.ui.screens

import com.zenlelin.data.ReaderBookEntity

/** Maps a grid index to the key of the book at that position. */
class BookshelfKey(
    private val key: (ReaderBookEntity) -> Any,
    private val items: List<ReaderBookEntity>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, since lazy grids reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
