/*
 * Draws one bookshelf grid cell: the index picks a book from `items`, and that same book is passed
 * to `onOpen` or `onDelete`. The card shows the title at the top and the saved reading position at
 * the bottom.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenlelin.data.ReaderBookEntity

/** Grid cell of the bookshelf: a clickable card with the title, a delete button and the reading position. */
class BookshelfItemContent(
    private val items: List<ReaderBookEntity>,
    private val onOpen: (ReaderBookEntity) -> Unit,
    private val onDelete: (ReaderBookEntity) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // `index` must be within `items`, or the lookup throws IndexOutOfBoundsException.
        val book = items[index]
        // The whole fixed-height card is the tap target that opens the book.
        Card(
            modifier = Modifier
                .height(176.dp)
                .fillMaxWidth()
                .clickable(onClick = { onOpen(book) }),
        ) {
            // SpaceBetween pins the title row to the top and the position text to the bottom of
            // the card.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // weight(1f) gives the title whatever width the delete button leaves.
                    // removeSuffix strips ".txt" only at the end, so "a.txt" becomes "a" but
                    // "a.txt.bak" stays unchanged.
                    Text(
                        text = book.title.removeSuffix(".txt"),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(
                        onClick = { onDelete(book) },
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = null)
                    }
                }
                // The stored indices are zero-based, so one is added for display. For example,
                // lastChapterIndex 0 and lastPageIndex 2 are shown as chapter 1, page 3.
                Text(
                    text = "第${book.lastChapterIndex + 1}章 · 第${book.lastPageIndex + 1}页",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
