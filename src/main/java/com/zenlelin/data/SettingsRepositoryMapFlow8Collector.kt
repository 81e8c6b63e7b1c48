/*
 * Sends the user-agent value from each snapshot downstream. When the key is absent, it sends a
 * fixed fallback string instead, so downstream always receives text.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow8Collector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[SettingsRepository.KEY_USER_AGENT] ?: "openclaw/unknown")
  }
}
