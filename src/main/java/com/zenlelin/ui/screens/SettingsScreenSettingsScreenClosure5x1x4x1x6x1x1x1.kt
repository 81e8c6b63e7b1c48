/*
 * Saves the three connection inputs from their MutableState holders through SettingsRepository,
 * with one suspend call after another.
 */
package com.zenlelin.ui.screens

import androidx.compose.runtime.MutableState
import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSettingsScreenClosure5x1x4x1x6x1x1x1(
    private val settings: SettingsRepository,
    private val baseUrlInput: MutableState<String>,
    private val apiKeyInput: MutableState<String>,
    private val userAgentInput: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Values are read when the block runs, so whatever the fields hold then is saved, in this
     * order: URL, key, user agent.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        settings.updateBaseUrl(baseUrlInput.value)
        settings.updateApiKey(apiKeyInput.value)
        // A blank user agent falls back to the default one.
        settings.updateUserAgent(userAgentInput.value.ifBlank { "openclaw/unknown" })
    }
}
