package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** 默认发音人收集器 */
internal class DefaultVoiceCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_DEFAULT_VOICE] ?: "冰糖")
    }
}
