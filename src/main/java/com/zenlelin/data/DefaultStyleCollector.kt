/*
 * Passes the default style from each Preferences snapshot to the wrapped String collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 默认风格收集器 */
internal class DefaultStyleCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When nothing is stored, the literal "无" is emitted as the style.
        collector.emit(value[SettingsRepository.KEY_DEFAULT_STYLE] ?: "无")
    }
}
