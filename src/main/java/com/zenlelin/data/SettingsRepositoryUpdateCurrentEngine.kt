/*
 * Suspend edit action that writes the captured engine id as the current engine, replacing
 * whichever engine was stored before.
 */
package com.zenlelin.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SettingsRepositoryUpdateCurrentEngine(private val engineId: String) : suspend (MutablePreferences) -> Unit {
  override suspend operator fun invoke(prefs: MutablePreferences) {
    prefs.set(SettingsRepository.KEY_CURRENT_ENGINE, engineId)
  }
}
