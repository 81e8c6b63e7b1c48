/*
 * Suspend edit action that writes the captured base URL into the mutable preferences, replacing
 * any earlier value.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsRepositoryUpdateBaseUrl(private val url: String) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set(SettingsRepository.KEY_BASE_URL, url)
  }
}
