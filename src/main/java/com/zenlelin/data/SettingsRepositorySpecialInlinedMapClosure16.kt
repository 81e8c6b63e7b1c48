/*
 * Exposes a Preferences flow as a Flow<Int>, where each upstream snapshot becomes one retry-delay
 * value through RetryDelayCollector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 将上游 Flow<Preferences> 映射为重试延时基础值Flow */
internal class SettingsRepositorySpecialInlinedMapClosure16(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each call starts its own upstream collection, and upstream errors reach the caller uncaught.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(RetryDelayCollector(collector))
    }
}
