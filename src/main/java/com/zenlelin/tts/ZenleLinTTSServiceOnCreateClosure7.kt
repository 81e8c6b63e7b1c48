/*
 * Mirrors the stored default style into the service's currentStyle, overwriting it with each value
 * the setting's flow emits while collection runs.
 */
package com.zenlelin.tts

import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class ZenleLinTTSServiceOnCreateClosure7(
    private val repository: SettingsRepository,
    private val service: ZenleLinTTSService
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.defaultStyle.collect { value -> service.currentStyle = value }
    }
}
