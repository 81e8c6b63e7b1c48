/*
 * Passes the speed from each Preferences snapshot to the wrapped Float collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 语速收集器 */
internal class SpeedCollector(
    private val collector: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset speed emits 1.0f, and stored values are not range-checked here.
        collector.emit(value[SettingsRepository.KEY_SPEED] ?: 1.0f)
    }
}
