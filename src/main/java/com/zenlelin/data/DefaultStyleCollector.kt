package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** 默认风格收集器 */
internal class DefaultStyleCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_DEFAULT_STYLE] ?: "无")
    }
}
