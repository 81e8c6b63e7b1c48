package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences

/** 重试延时收集器 */
internal class RetryDelayCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[SettingsRepository.KEY_READER_RETRY_BASE_DELAY_MS] ?: 2000)
    }
}
