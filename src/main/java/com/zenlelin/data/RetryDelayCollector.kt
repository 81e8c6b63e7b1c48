/*
 * Passes the reader's base retry delay from each Preferences snapshot to the wrapped Int
 * collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 重试延时收集器 */
internal class RetryDelayCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset value emits 2000, while a stored 0 passes through unchanged.
        collector.emit(value[SettingsRepository.KEY_READER_RETRY_BASE_DELAY_MS] ?: 2000)
    }
}
