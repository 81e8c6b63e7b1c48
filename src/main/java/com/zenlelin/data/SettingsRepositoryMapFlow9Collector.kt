package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow9Collector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
  override suspend fun emit(`value`: T) {
    val it : Boolean? = (value as Preferences).get<Boolean>(SettingsRepository.KEY_PARALLEL_SYNTHESIS)
    downstream.emit(it ?: false)
  }
}
