/*
 * Suspending block that saves the captured style name as the default style.
 */
package com.zenlelin.ui.screens

import com.zenlelin.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope

internal class ReaderScreenReaderScreenClosure17x15x1x1(
    private val settings: SettingsRepository,
    private val style: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Blank or whitespace-only styles are saved as the fixed placeholder text.
        settings.updateDefaultStyle(style.ifBlank { "无" })
    }
}
