package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** 当前引擎收集器 */
internal class CurrentEngineCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_CURRENT_ENGINE] ?: "mimo")
    }
}
