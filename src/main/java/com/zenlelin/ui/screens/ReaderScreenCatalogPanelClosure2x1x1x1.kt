/*
 * Returns the content lambda for one lazy-list item, whose Int argument is the chapter index. That
 * index is looked up directly in chapters, so it must lie within the list's bounds. The row
 * reports taps through onChapterSelected, and its title styling depends on currentChapterIndex.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenlelin.reader.TxtChapter

    // One catalog row: chapter number and title, highlighted for the current chapter.
    internal fun ReaderScreenCatalogPanelClosure2x1x1x1(
        chapters: List<TxtChapter>,
        onChapterSelected: (Int) -> Unit,
        currentChapterIndex: Int,
    ): @Composable LazyItemScope.(Int) -> Unit = { index ->
                val chapter = chapters[index]
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                    // Passes the zero-based list index, not the one-based number shown in the row.
                    onChapterSelected(index)
                }.padding(vertical = 10.dp)) {
                    // Shows a one-based number, right-aligned in a fixed 42dp column so titles
                    // start at the same x for every row; index 0 shows "1".
                    Text(
                         text = (index + 1).toString(),
                         modifier = Modifier.width(42.dp),
                         color = MaterialTheme.colorScheme.onSurfaceVariant,
                         textAlign = TextAlign.End,
                         style = MaterialTheme.typography.bodySmall,
                    )
                    // weight(1f) lets the title take the width left after the number column.
                    // Titles longer than one line are cut with an ellipsis. Only the row whose
                    // index equals currentChapterIndex gets primary color and SemiBold.
                    Text(
                         text = chapter.title,
                         modifier = Modifier
                        .padding(start = 10.dp)
                        .weight(1f),
                         color = if (index == currentChapterIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                         fontWeight = if (index == currentChapterIndex) FontWeight.SemiBold else FontWeight.Normal,
                         overflow = TextOverflow.Ellipsis,
                         maxLines = 1,
                         style = MaterialTheme.typography.bodyMedium,
                    )
                }
    }
