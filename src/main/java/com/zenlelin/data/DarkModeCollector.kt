/*
 * Passes the dark-mode flag from each Preferences snapshot to the wrapped Boolean collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** 暗黑模式收集器 */
internal class DarkModeCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset flag reads as false, so dark mode is off until it is saved.
        collector.emit(value[SettingsRepository.KEY_DARK_MODE] ?: false)
    }
}
