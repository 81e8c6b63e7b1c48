/*
 * Maps each Preferences snapshot to its KEY_READER_CONSERVATIVE_REQUEST_INTERVAL_MS value and
 * emits it downstream, substituting 5000 when unset.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReaderConservativeRequestIntervalMsFlowCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Stored values pass through with no range check.
        downstream.emit(
            value[SettingsRepository.KEY_READER_CONSERVATIVE_REQUEST_INTERVAL_MS] ?: 5000
        )
    }
}
