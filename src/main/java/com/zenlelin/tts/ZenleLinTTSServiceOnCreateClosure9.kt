/*
 * Mirrors the stored parallel-synthesis setting into the service's field of that name, overwriting
 * it with each value emitted while collection runs.
 */
package com.zenlelin.tts

import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class ZenleLinTTSServiceOnCreateClosure9(
    private val repository: SettingsRepository,
    private val service: ZenleLinTTSService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.parallelSynthesis.collect { value ->
            service.parallelSynthesis = value
        }
    }
}
