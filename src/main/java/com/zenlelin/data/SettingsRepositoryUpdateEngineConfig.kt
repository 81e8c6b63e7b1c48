/*
 * Writes the captured string under a key the caller supplies, so one edit action serves any string
 * setting. Any value already stored under that key is overwritten.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class SettingsRepositoryUpdateEngineConfig(
  private val configKey: Preferences.Key<String>,
  private val value: String,
) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs[configKey] = value
  }
}
