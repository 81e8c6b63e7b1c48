package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow7Collector<T>(private val downstream: FlowCollector<String>) :
    FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    val it : String? = (value as Preferences).get<String>(SettingsRepository.KEY_BASE_URL)
    downstream.emit(it ?: "https://api.xiaomimimo.com")
  }
}
