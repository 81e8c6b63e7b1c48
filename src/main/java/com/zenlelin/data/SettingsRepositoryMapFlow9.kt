/*
 * Maps each Preferences snapshot to the parallel-synthesis flag. Every collect call subscribes to
 * the upstream again and forwards the results through its paired collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow9(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(SettingsRepositoryMapFlow9Collector(collector))
  }
}
