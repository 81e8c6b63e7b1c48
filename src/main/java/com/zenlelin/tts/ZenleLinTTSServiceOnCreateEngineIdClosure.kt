/*
 * Reads the selected engine id once: first() suspends until currentEngine emits, then returns that
 * value and stops collecting.
 */
package com.zenlelin.tts

import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class ZenleLinTTSServiceOnCreateEngineIdClosure(
    private val repository: SettingsRepository
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return repository.currentEngine.first()
    }
}
