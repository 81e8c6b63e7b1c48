/*
 * Suspending block that saves the id of the voice captured at construction as the default voice,
 * through the settings repository.
 */
package com.zenlelin.ui.screens

import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.VoiceInfo

import kotlinx.coroutines.CoroutineScope

internal class ReaderScreenReaderScreenClosure17x14x1x1(
    private val settings: SettingsRepository,
    private val voice: VoiceInfo
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        settings.updateDefaultVoice(voice.id)
    }
}
