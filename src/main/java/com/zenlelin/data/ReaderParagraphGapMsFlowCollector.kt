/*
 * Forwards the KEY_READER_PARAGRAPH_GAP_MS value of each Preferences snapshot to the wrapped
 * collector; an unset key emits 700, unclamped.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReaderParagraphGapMsFlowCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsRepository.KEY_READER_PARAGRAPH_GAP_MS] ?: 700)
    }
}
