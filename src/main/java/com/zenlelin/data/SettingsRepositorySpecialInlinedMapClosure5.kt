/*
 * Exposes a Preferences flow as a Flow<Float> of speeds, where each upstream snapshot is mapped
 * through SpeedCollector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 将上游 Flow<Preferences> 映射为语速Flow */
internal class SettingsRepositorySpecialInlinedMapClosure5(private val upstream: Flow<Preferences>) : Flow<Float> {
    /**
     * Nothing is read until collect runs, and each call subscribes upstream again, with upstream
     * errors passing through.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(SpeedCollector(collector))
    }
}
