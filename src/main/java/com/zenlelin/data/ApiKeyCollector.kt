package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** API Key 收集器 */
internal class ApiKeyCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_API_KEY] ?: "")
    }
}
