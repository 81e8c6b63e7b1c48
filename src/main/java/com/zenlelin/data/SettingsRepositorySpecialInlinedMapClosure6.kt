/*
 * Exposes a Preferences flow as a Flow<Boolean> of dark-mode flags, where each upstream snapshot
 * is mapped through DarkModeCollector.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 将上游 Flow<Preferences> 映射为暗黑模式Flow */
internal class SettingsRepositorySpecialInlinedMapClosure6(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Nothing is read until collect runs, and each call subscribes upstream again, with upstream
     * errors passing through.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DarkModeCollector(collector))
    }
}
