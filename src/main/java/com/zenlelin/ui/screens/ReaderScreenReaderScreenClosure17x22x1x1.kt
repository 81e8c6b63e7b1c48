/*
 * Suspending block that saves the draft paragraph gap to the settings repository.
 */
package com.zenlelin.ui.screens

import androidx.compose.runtime.MutableIntState

import com.zenlelin.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope

internal class ReaderScreenReaderScreenClosure17x22x1x1(
    private val settings: SettingsRepository,
    private val gapMsDraft: MutableIntState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The draft is read when the block runs, so edits made after it was built are still saved.
        settings.updateReaderParagraphGapMs(gapMsDraft.intValue)
    }
}
