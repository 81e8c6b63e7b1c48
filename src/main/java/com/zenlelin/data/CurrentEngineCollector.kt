/*
 * Passes the current engine name from each Preferences snapshot to the wrapped String collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 当前引擎收集器 */
internal class CurrentEngineCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no engine is stored, "mimo" is emitted instead.
        collector.emit(value[SettingsRepository.KEY_CURRENT_ENGINE] ?: "mimo")
    }
}
