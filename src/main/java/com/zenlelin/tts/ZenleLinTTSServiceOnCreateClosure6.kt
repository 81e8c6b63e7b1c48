/*
 * Mirrors the stored default voice into the service's currentVoice, overwriting it with each value
 * the setting's flow emits while collection runs.
 */
package com.zenlelin.tts

import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class ZenleLinTTSServiceOnCreateClosure6(
    private val repository: SettingsRepository,
    private val service: ZenleLinTTSService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.defaultVoice.collect { value -> service.currentVoice = value }
    }
}
