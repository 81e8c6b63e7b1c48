/*
 * Exposes a Preferences flow as a Flow<String> of default styles, where each upstream snapshot is
 * mapped through DefaultStyleCollector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 将上游 Flow<Preferences> 映射为默认风格Flow */
internal class SettingsRepositorySpecialInlinedMapClosure4(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Nothing is read until collect runs, and each call subscribes upstream again, with upstream
     * errors passing through.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DefaultStyleCollector(collector))
    }
}
