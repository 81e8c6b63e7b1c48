/*
 * Implements a composable lambda over LazyGridItemScope as a class, so a lazy grid can use it as
 * an item's content. The item is a tappable card showing a centered plus icon above a label, and a
 * tap calls the stored onImport.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Bookshelf grid cell that starts a book import when tapped.
internal class ReaderScreenBookshelfClosure1x1x1(val onImport: () -> Unit) : @Composable (LazyGridItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        // The card is 176 dp tall and fills the cell's width. The click lambda is remembered with
        // onImport as its key, so it is rebuilt only when a different callback instance arrives.
        Card(
            modifier = Modifier.height(176.dp).fillMaxWidth().clickable(
                onClick = remember(onImport) { { onImport() } }),
            content = {
                Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    // A null content description gives the icon no spoken label, and its tint
                    // follows the theme's primary color.
                    Icon(Icons.Default.Add, null, tint = MaterialTheme.colorScheme.primary)
                    Text("导入书籍")
                }
            }
        )
    }
}
