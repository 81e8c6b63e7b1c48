/*
 * Suspend edit action that writes the captured API key into the mutable preferences, replacing any
 * stored value.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsRepositoryUpdateApiKey(private val key: String) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set(SettingsRepository.KEY_API_KEY, key)
  }
}
