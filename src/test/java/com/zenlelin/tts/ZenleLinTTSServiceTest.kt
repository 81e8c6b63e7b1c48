package com.zenlelin.tts

import android.content.Intent
import android.os.Bundle
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import androidx.test.core.app.ApplicationProvider
import com.zenlelin.MimoStub
import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class ZenleLinTTSServiceTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = SettingsRepository.getInstance(app)

    /** Records what the service hands to Android's TTS framework. */
    class Recorder : SynthesisCallback {
        val audio = ByteArrayOutputStream()
        var rate = 0
        var done = false
        var failed = false
        // Caps each audio chunk at 4096 bytes; audioAvailable asserts the service respects it.
        override fun getMaxBufferSize() = 4096
        override fun start(sampleRateInHz: Int, audioFormat: Int, channelCount: Int): Int { rate = sampleRateInHz; return 0 }
        override fun audioAvailable(buffer: ByteArray, offset: Int, length: Int): Int {
            assertTrue(length <= maxBufferSize)
            audio.write(buffer, offset, length); return 0
        }
        override fun done(): Int { done = true; return 0 }
        override fun error() { failed = true }
        override fun error(errorCode: Int) { failed = true }
        // Started once start() has recorded a non-zero rate.
        override fun hasStarted() = rate > 0
        override fun hasFinished() = done || failed
    }

    /**
     * onSynthesizeText runs to completion before returning, so the recorder is final when read.
     */
    private fun speak(service: ZenleLinTTSService, text: String) =
        Recorder().also { service.onSynthesizeText(SynthesisRequest(text, Bundle()), it) }

    private fun service(): ZenleLinTTSService {
        val found = app.packageManager.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), 0)
        // The manifest must declare exactly one TTS_SERVICE handler, and it must be this class.
        assertEquals(ZenleLinTTSService::class.java.name, found.single().serviceInfo.name)
        return Robolectric.setupService(ZenleLinTTSService::class.java)
    }

    /**
     * Polls every 20 ms for up to 5 s. It returns quietly on timeout and leaves failure to the
     * next assertion.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun speaksThroughTheEngineAtTheSavedSpeed() {
        runBlocking { settings.updateBaseUrl(MimoStub.baseUrl); settings.updateApiKey("sk-test") }
        val service = service()
        val short = speak(service, "你好")
        val long = speak(service, "你好，今天天气很好，我们一起去公园散步吧。")
        assertTrue(short.done && long.done)
        // Audio is reported at 24000 Hz.
        assertEquals(24000, short.rate)
        assertTrue(short.audio.size() in 1 until long.audio.size())

        runBlocking { settings.updateSpeed(2.0f) }
        // The service picks up the saved speed from settings asynchronously, so wait until it sees
        // the new value.
        waitFor { service.currentSpeed == 2.0f }
        val fast = speak(service, "你好，今天天气很好，我们一起去公园散步吧。")
        val ratio = fast.audio.size().toDouble() / long.audio.size()
        // Double speed should about halve the audio; 0.4..0.6 allows for rounding and headers.
        assertTrue("ratio $ratio", ratio in 0.4..0.6)

        // Parallel synthesis is tried on text of two sentences.
        runBlocking { settings.updateParallelSynthesis(true); settings.updateSpeed(1.0f) }
        waitFor { service.parallelSynthesis && service.currentSpeed == 1.0f }
        val streamed = speak(service, "你好。今天天气很好。")
        assertTrue(streamed.done && streamed.audio.size() > 0)
    }

    @Test
    fun aMissingKeyEndsInAnError() {
        runBlocking { settings.updateBaseUrl(MimoStub.baseUrl); settings.updateApiKey("") }
        val result = speak(service(), "你好")
        // A missing key ends in error() only: done() is never called and no audio is written.
        assertTrue(result.failed && !result.done)
        assertEquals(0, result.audio.size())
    }
}
