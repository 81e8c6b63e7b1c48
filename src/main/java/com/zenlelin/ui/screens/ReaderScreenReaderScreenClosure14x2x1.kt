/*
 * Wraps the shared openBook routine as a callback that takes only a book entity, so a caller can
 * open a book without holding the screen's state.
 */
package com.zenlelin.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenlelin.data.ReaderBookEntity

internal class ReaderScreenReaderScreenClosure14x2x1(
    private val currentBook: MutableState<ReaderBookEntity?>,
    private val menuVisible: MutableState<Boolean>,
    private val panelMode: MutableIntState,
    private val isListening: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>,
    private val selectedParagraphIndex: MutableState<Int?>
) : (ReaderBookEntity) -> Unit {
    override fun invoke(entity: ReaderBookEntity) {
        // The same state holder objects are passed on every call, so openBook's writes reach the
        // screen's live state.
        openBook(
            currentBook = currentBook,
            menuVisible = menuVisible,
            panelMode = panelMode,
            isListening = isListening,
            isPaused = isPaused,
            selectedParagraphIndex = selectedParagraphIndex,
            entity = entity
        )
    }
}
