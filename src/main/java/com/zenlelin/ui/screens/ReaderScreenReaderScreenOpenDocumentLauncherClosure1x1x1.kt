/*
 * Imports picked documents as reader books. Each URI is handled in list order: it resolves a
 * display name, tries to keep read access across restarts, and upserts a book row on the IO
 * dispatcher. After every URI is stored, the first imported book is opened, but only when no book
 * is open yet.
 */
package com.zenlelin.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelin.data.AppDatabase
import com.zenlelin.data.ReaderBookEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReaderScreenReaderScreenOpenDocumentLauncherClosure1x1x1(
    private val uris: List<Uri>,
    private val context: Context,
    private val database: AppDatabase,
    private val currentBook: MutableState<ReaderBookEntity?>,
    private val menuVisible: MutableState<Boolean>,
    private val panelMode: MutableIntState,
    private val isListening: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>,
    private val selectedParagraphIndex: MutableState<Int?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Holds the book from the first URI in the list; it stays null for an empty list, so
        // nothing is opened.
        var firstImportedBook: ReaderBookEntity? = null
        uris.forEach { uri ->
            val displayName = queryDisplayName(context, uri) ?: "本地小说.txt"
            // Any failure here is swallowed, so a document that grants no persistable permission
            // is still imported.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            val book = ReaderBookEntity(uri.toString(), displayName)
            // Each book is written before the next URI is handled, which keeps the stored order
            // the same as the list order.
            withContext(Dispatchers.IO) {
                database.readerBookDao().upsert(book)
            }
            // For URIs A, B and C, only A's book is kept; B and C are stored but not opened.
            if (firstImportedBook == null) {
                firstImportedBook = book
            }
        }
        firstImportedBook?.let { book ->
            // Only open the first imported book when nothing is open yet
            if (currentBook.value == null) {
                openBook(
                    currentBook = currentBook,
                    menuVisible = menuVisible,
                    panelMode = panelMode,
                    isListening = isListening,
                    isPaused = isPaused,
                    selectedParagraphIndex = selectedParagraphIndex,
                    entity = book,
                )
            }
        }
    }
}
