package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow9Collector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
  override suspend fun emit(value: T) {
    downstream.emit((value as Preferences)[SettingsRepository.KEY_PARALLEL_SYNTHESIS] ?: false)
  }
}
