/*
 * Reads and writes app settings kept in a single Preferences DataStore file. Each setting is
 * exposed as a Flow built over the store's one data stream, and each update is one edit
 * transaction on that same store. The keys sit in the companion so other code can address them
 * directly, such as engines that keep their own config strings. DataStore allows only one active
 * store per file in a process, so the constructor is private and every caller must go through
 * getInstance.
 */
package com.zenlelin.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** App settings over one Preferences DataStore. */
class SettingsRepository private constructor(val context: Context) {
    /**
     * Opening a second store on this same file in one process makes DataStore fail, which is why
     * this happens only in the constructor that getInstance guards.
     */
    private val store: DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("settings") }
    /**
     * The one source for every setting flow below; it emits a fresh Preferences snapshot after
     * each completed edit.
     */
    private val data = store.data

    /**
     * These are cold flows over data: nothing is read until they are collected, and MiMoEngine
     * takes only the first value of apiKey, baseUrl and userAgent for each request.
     */
    val apiKey: Flow<String> = SettingsRepositorySpecialInlinedMapClosure2(data)
    val defaultVoice: Flow<String> = SettingsRepositorySpecialInlinedMapClosure3(data)
    val defaultStyle: Flow<String> = SettingsRepositorySpecialInlinedMapClosure4(data)
    val speed: Flow<Float> = SettingsRepositorySpecialInlinedMapClosure5(data)
    val darkMode: Flow<Boolean> = SettingsRepositorySpecialInlinedMapClosure6(data)
    val baseUrl: Flow<String> = SettingsRepositoryMapFlow7(data)
    val userAgent: Flow<String> = SettingsRepositoryMapFlow8(data)
    val parallelSynthesis: Flow<Boolean> = SettingsRepositoryMapFlow9(data)
    val ttsConcurrency: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure10(data)
    val readerParagraphGapMs: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure11(data)
    val readerSleepMinutes: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure12(data)
    val readerStopAfterChapters: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure13(data)
    val readerConservativeRequestIntervalMs: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure14(data)
    val readerRetryCount: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure15(data)
    val readerRetryBaseDelayMs: Flow<Int> = SettingsRepositorySpecialInlinedMapClosure16(data)
    /**
     * Written by hand instead of with map: every snapshot from data is handed to
     * CurrentEngineCollector, together with the caller's collector.
     */
    val currentEngine: Flow<String> = object : Flow<String> {
        override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) =
            data.collect(CurrentEngineCollector(collector))
    }

    /** An engine's own config string, "" when unset. */
    fun engineConfig(configKey: Preferences.Key<String>): Flow<String> = data.map { it[configKey] ?: "" }

    /**
     * Each update suspends until DataStore has written the edit; if the write fails, the call
     * throws and the old value stays stored.
     */
    suspend fun updateApiKey(key: String) { store.edit(SettingsRepositoryUpdateApiKey(key)) }
    suspend fun updateBaseUrl(url: String) { store.edit(SettingsRepositoryUpdateBaseUrl(url)) }
    suspend fun updateCurrentEngine(engineId: String) { store.edit(SettingsRepositoryUpdateCurrentEngine(engineId)) }
    suspend fun updateDarkMode(enabled: Boolean) { store.edit(SettingsRepositoryUpdateDarkMode(enabled)) }
    suspend fun updateDefaultStyle(style: String) { store.edit(SettingsRepositoryUpdateDefaultStyle(style)) }
    suspend fun updateDefaultVoice(voice: String) { store.edit(SettingsRepositoryUpdateDefaultVoice(voice)) }
    /**
     * Writes any string under any key the caller passes; MiMoEngine keeps its custom voice list
     * here as JSON text.
     */
    suspend fun updateEngineConfig(configKey: Preferences.Key<String>, value: String) {
        store.edit(SettingsRepositoryUpdateEngineConfig(configKey, value))
    }
    suspend fun updateParallelSynthesis(enabled: Boolean) { store.edit(SettingsRepositoryUpdateParallelSynthesis(enabled)) }
    /**
     * These setters go through set, so each one writes exactly one typed key in its own
     * transaction.
     */
    suspend fun updateUserAgent(agent: String) { set(KEY_USER_AGENT, agent) }
    suspend fun updateSpeed(speed: Float) { set(KEY_SPEED, speed) }
    suspend fun updateTtsConcurrency(value: Int) { set(KEY_TTS_CONCURRENCY, value) }
    suspend fun updateReaderParagraphGapMs(value: Int) { set(KEY_READER_PARAGRAPH_GAP_MS, value) }
    suspend fun updateReaderSleepMinutes(value: Int) { set(KEY_READER_SLEEP_MINUTES, value) }
    suspend fun updateReaderStopAfterChapters(value: Int) { set(KEY_READER_STOP_AFTER_CHAPTERS, value) }
    suspend fun updateReaderConservativeRequestIntervalMs(value: Int) { set(KEY_READER_CONSERVATIVE_REQUEST_INTERVAL_MS, value) }
    suspend fun updateReaderRetryCount(value: Int) { set(KEY_READER_RETRY_COUNT, value) }
    suspend fun updateReaderRetryBaseDelayMs(value: Int) { set(KEY_READER_RETRY_BASE_DELAY_MS, value) }

    /**
     * Preferences.Key<T> ties the value to the key's stored type, so, for example, an Int cannot
     * be written under the Float speed key.
     */
    private suspend fun <T> set(key: Preferences.Key<T>, value: T) { store.edit { it[key] = value } }

    companion object {
        /**
         * The key names are the identifiers stored on disk; renaming one leaves its saved value
         * unread.
         */
        val KEY_API_KEY = stringPreferencesKey("api_key")
        val KEY_BASE_URL = stringPreferencesKey("base_url")
        val KEY_USER_AGENT = stringPreferencesKey("user_agent")
        val KEY_CURRENT_ENGINE = stringPreferencesKey("current_engine")
        val KEY_DEFAULT_VOICE = stringPreferencesKey("default_voice")
        val KEY_DEFAULT_STYLE = stringPreferencesKey("default_style")
        val KEY_SPEED = floatPreferencesKey("speed")
        val KEY_DARK_MODE = booleanPreferencesKey("dark_mode")
        val KEY_PARALLEL_SYNTHESIS = booleanPreferencesKey("parallel_synthesis")
        val KEY_TTS_CONCURRENCY = intPreferencesKey("tts_concurrency")
        val KEY_READER_PARAGRAPH_GAP_MS = intPreferencesKey("reader_paragraph_gap_ms")
        val KEY_READER_SLEEP_MINUTES = intPreferencesKey("reader_sleep_minutes")
        val KEY_READER_STOP_AFTER_CHAPTERS = intPreferencesKey("reader_stop_after_chapters")
        val KEY_READER_CONSERVATIVE_REQUEST_INTERVAL_MS = intPreferencesKey("reader_conservative_request_interval_ms")
        val KEY_READER_RETRY_COUNT = intPreferencesKey("reader_retry_count")
        val KEY_READER_RETRY_BASE_DELAY_MS = intPreferencesKey("reader_retry_base_delay_ms")

        /**
         * Volatile so that reads see the latest instance; getInstance reads and writes it only
         * while holding the companion lock.
         */
        @Volatile private var instance: SettingsRepository? = null

        /** One repository per application. */
        fun getInstance(context: Context): SettingsRepository = synchronized(this) {
            // Keyed on the application context, so activities and services share one repository,
            // and the public context is the application's context.
            val app = context.applicationContext
            instance?.takeIf { it.context === app } ?: SettingsRepository(app).also { instance = it }
        }
    }
}
