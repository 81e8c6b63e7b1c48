/*
 * Exposes the preferences flow as a Flow<Int>: each collect call collects upstream through a
 * TtsConcurrencyFlowCollector wrapping the caller's collector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMapClosure10(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(TtsConcurrencyFlowCollector(collector))
    }
}
