package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** 暗黑模式收集器 */
internal class DarkModeCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_DARK_MODE] ?: false)
    }
}
