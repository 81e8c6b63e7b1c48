/*
 * Passes the default voice from each Preferences snapshot to the wrapped String collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 默认发音人收集器 */
internal class DefaultVoiceCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no voice is stored, the fixed name "冰糖" is emitted.
        collector.emit(value[SettingsRepository.KEY_DEFAULT_VOICE] ?: "冰糖")
    }
}
