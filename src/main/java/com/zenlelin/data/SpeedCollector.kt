package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** 语速收集器 */
internal class SpeedCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Float>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_SPEED] ?: 1.0f)
    }
}
