package com.zenlelin.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** 将上游 Flow<Preferences> 映射为语速Flow */
internal class SettingsRepositorySpecialInlinedMapClosure5(private val upstream: Flow<Preferences>) : Flow<Float> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Float>) {
        upstream.collect(SpeedCollector(collector))
    }
}
