/*
 * Turns each Preferences snapshot into its stored API key and passes it to the wrapped String
 * collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** API Key 收集器 */
internal class ApiKeyCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits an empty string rather than null.
        collector.emit(value[SettingsRepository.KEY_API_KEY] ?: "")
    }
}
