/*
 * Keeps the app's speech engines in a list that is built when init first runs for an application
 * context, and looks engines up by id. init must run before all or getActive return anything.
 */
package com.zenlelin.engine

import android.content.Context
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.mimo.MiMoEngine
import com.zenlelin.util.LogManager

/** The app's engines by id; set up once by the app's starts. */
object EngineRegistry {
    private var engines: List<TTSEngine> = emptyList()
    private var appContext: Context? = null

    fun init(context: Context) = synchronized(this) {
        val app = context.applicationContext
        // Repeated init calls with the same application context change nothing; only a different
        // context rebuilds the engines and starts LogManager again.
        if (appContext !== app) {
            appContext = app
            LogManager.init(app)
            engines = listOf(MiMoEngine(SettingsRepository.getInstance(app)))
        }
    }

    fun all(): List<TTSEngine> = engines

    /**
     * An unknown id falls back to the first engine; before init the list is empty, and first()
     * throws NoSuchElementException.
     */
    fun getActive(engineId: String): TTSEngine =
        engines.firstOrNull { it.id == engineId } ?: engines.first()
}
