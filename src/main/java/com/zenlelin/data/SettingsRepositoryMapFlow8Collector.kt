package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow8Collector<T>(private val downstream: FlowCollector<String>) :
    FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit((value as Preferences)[SettingsRepository.KEY_USER_AGENT] ?: "openclaw/unknown")
  }
}
