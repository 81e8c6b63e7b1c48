/*
 * Suspend edit action that writes the captured dark-mode flag into the mutable preferences,
 * overwriting the previous setting.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsRepositoryUpdateDarkMode(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs[SettingsRepository.KEY_DARK_MODE] = enabled
  }
}
