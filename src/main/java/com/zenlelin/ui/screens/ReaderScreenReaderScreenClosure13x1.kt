/*
 * A composable action for a row, such as a bar's action slot, that shows an add icon button in the
 * theme's primary color; tapping it launches the captured document picker, whose result is a list
 * of URIs.
 */
package com.zenlelin.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ReaderScreenReaderScreenClosure13x1(
    private val openDocumentLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The MIME filter offers plain text and any other text type.
        IconButton(onClick = { 
            openDocumentLauncher.launch(arrayOf("text/plain", "text/*")) 
        }) {
            Icon(
                imageVector = Icons.Default.Add,
                contentDescription = "导入书籍",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
