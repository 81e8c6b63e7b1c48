/*
 * Suspend edit action that writes the captured default style string into the mutable preferences,
 * replacing any earlier value.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsRepositoryUpdateDefaultStyle(private val style: String) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs[SettingsRepository.KEY_DEFAULT_STYLE] = style
  }
}
