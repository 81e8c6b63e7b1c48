/*
 * Suspend edit action that writes the captured default voice string into the mutable preferences,
 * replacing any earlier value.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsRepositoryUpdateDefaultVoice(private val voice: String) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs[SettingsRepository.KEY_DEFAULT_VOICE] = voice
  }
}
