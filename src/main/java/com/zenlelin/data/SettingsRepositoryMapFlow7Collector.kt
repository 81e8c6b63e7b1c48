/*
 * Forwards each Preferences snapshot downstream as the stored base URL, or as a fixed default
 * address when that key is unset.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow7Collector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[SettingsRepository.KEY_BASE_URL] ?: "https://api.xiaomimimo.com")
  }
}
