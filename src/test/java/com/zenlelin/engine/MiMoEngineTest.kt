package com.zenlelin.engine

import androidx.test.core.app.ApplicationProvider
import com.zenlelin.MimoStub
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.mimo.MiMoEngine
import com.zenlelin.util.LogManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MiMoEngineTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository.getInstance(app)
    /**
     * The registry must be initialised before getActive; the cast exposes the voice design and
     * clone calls.
     */
    private val engine = run { EngineRegistry.init(app); EngineRegistry.getActive("mimo") as MiMoEngine }

    /**
     * Points the engine at the stub with the given key before running the block. An empty key
     * makes the stub answer "Invalid API Key".
     */
    private fun <T> withKey(key: String, block: suspend () -> T) = runBlocking {
        settings.updateBaseUrl(MimoStub.baseUrl)
        settings.updateApiKey(key)
        block()
    }

    @Test
    fun synthesizesTextAndStreamsPiecesInTextOrder() = withKey("sk-test") {
        val short = engine.synthesize("Hello.", "Mia")
        val long = engine.synthesize("Hello there, this is a much longer sentence.", "Mia")
        // The stub's audio grows with the text, so the longer sentence must return more bytes.
        assertTrue(short.audioData.isNotEmpty() && long.audioData.size > short.audioData.size)
        val pieces = listOf("One.", "Hello there, this is a much longer sentence.", "你好！", "Two?")
        val got = mutableListOf<ByteArray>()
        // The four sentences are joined and streamed. Pieces must arrive in text order, each
        // byte-equal to synthesizing that sentence alone.
        engine.synthesizeStreaming(pieces.joinToString(" "), "Mia", "无", 3) { got.add(it) }
        assertEquals(pieces.map { engine.synthesize(it, "Mia").audioData.toList() }, got.map { it.toList() })
    }

    @Test
    fun failureThrowsServerMessageAndIsLogged() = withKey("") {
        val e = runCatching { engine.synthesize("Hello.", "冰糖") }.exceptionOrNull()
        assertEquals("Invalid API Key", e?.message)
        // Log entries are filed per day, so today's date plus level "E" selects the error just
        // raised.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        val errors = LogManager.readEntries(app, LogManager.LogFilter(today, "E"))
        assertTrue(errors.any { it.message.contains("Invalid API Key") })
    }

    @Test
    fun designedAndClonedVoicesAreListedAndUsed() = withKey("sk-test") {
        val designed = engine.addDesignedVoice("温柔女声", "温柔的年轻女声")
        val sample = engine.synthesize("Hi.", "Mia").audioData
        val cloned = engine.addClonedVoice("我的声音", sample, "audio/wav")
        assertTrue(engine.getVoices().map { it.id }.containsAll(listOf("冰糖", designed.id, cloned.id)))
        assertTrue(engine.synthesize("Hello.", cloned.id).audioData.isNotEmpty())
        engine.synthesize("Hello.", designed.id)
        // Gives the stub reader thread time to record the last two requests.
        Thread.sleep(200)
        // Iterating a synchronizedList needs its lock, or the reader thread may add entries
        // mid-read.
        val seen = synchronized(MimoStub.requests) { MimoStub.requests.takeLast(2).map { it.getString("model") + "/" + it.optString("voice") + "/" + it.optString("user") } }
        // The clone request sends voice "clone", and the designed request sends its description in
        // the user field.
        assertEquals(listOf("mimo-v2.5-tts-voiceclone/clone/null", "mimo-v2.5-tts-voicedesign/null/温柔的年轻女声"), seen)
    }
}
