/*
 * Forwards the parallel-synthesis flag from each snapshot downstream. A missing key counts as
 * false, so a value is sent for every snapshot.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow9Collector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    downstream.emit(value[SettingsRepository.KEY_PARALLEL_SYNTHESIS] ?: false)
  }
}
