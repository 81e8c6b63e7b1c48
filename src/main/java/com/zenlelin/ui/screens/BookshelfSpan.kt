package com.zenlelin.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zenlelin.data.ReaderBookEntity

/** Maps a grid index to the span of the book at that position. */
class BookshelfSpan(
    private val span: (LazyGridItemSpanScope, ReaderBookEntity) -> GridItemSpan,
    private val items: List<ReaderBookEntity>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Resolves the book at index and passes the grid's span scope through unchanged; index must be
     * within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
