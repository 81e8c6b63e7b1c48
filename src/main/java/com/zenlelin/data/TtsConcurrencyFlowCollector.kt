/*
 * Emits each Preferences snapshot's KEY_TTS_CONCURRENCY downstream, defaulting to 3 when unset.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TtsConcurrencyFlowCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val persistedConcurrency = value[SettingsRepository.KEY_TTS_CONCURRENCY] ?: 3
        // The value is clamped into 1..8, so a stored 12 emits 8 and a stored 0 emits 1.
        downstream.emit(persistedConcurrency.coerceIn(1, 8))
    }
}
