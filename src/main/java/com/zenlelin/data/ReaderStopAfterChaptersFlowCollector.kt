/*
 * Emits the stored KEY_READER_STOP_AFTER_CHAPTERS from each Preferences snapshot downstream,
 * falling back to 0 when the key is missing.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReaderStopAfterChaptersFlowCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(
            value[SettingsRepository.KEY_READER_STOP_AFTER_CHAPTERS] ?: 0
        )
    }
}
