/*
 * Coroutine body that passes the captured speed to the repository's updateSpeed when launched; the
 * scope parameter only satisfies the suspend function type.
 */
package com.zenlelin.ui.screens

import com.zenlelin.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSettingsScreenClosure5x1x6x1x5x1x1(
    private val settings: SettingsRepository,
    private val speed: Float,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        settings.updateSpeed(speed)
    }
}
