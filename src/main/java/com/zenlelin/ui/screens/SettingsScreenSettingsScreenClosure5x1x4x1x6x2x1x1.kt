package com.zenlelin.ui.screens

import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope

// Restores the default endpoint and user agent and clears the API key.
internal class SettingsScreenSettingsScreenClosure5x1x4x1x6x2x1x1(
    private val settings: SettingsRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        settings.updateBaseUrl("https://api.xiaomimimo.com")
        settings.updateApiKey("")
        // This is the same user agent string as the blank-input fallback when saving. Keep the two
        // matching.
        settings.updateUserAgent("openclaw/unknown")
    }
}
