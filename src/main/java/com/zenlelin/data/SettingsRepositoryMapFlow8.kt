/*
 * Maps each Preferences snapshot to the stored user-agent string. Every collect call runs the
 * upstream again through a fresh mapping collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositoryMapFlow8(private val upstream: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(SettingsRepositoryMapFlow8Collector(collector))
  }
}
