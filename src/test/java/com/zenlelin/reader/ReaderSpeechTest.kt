package com.zenlelin.reader

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zenlelin.MimoStub
import com.zenlelin.data.SettingsRepository
import com.zenlelin.reader.ReaderSpeechService.Companion.ACTION_PAUSE
import com.zenlelin.reader.ReaderSpeechService.Companion.ACTION_RESUME
import com.zenlelin.util.LogManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderSpeechTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SettingsRepository.getInstance(app)
    private val uri = Uri.fromFile(File(app.filesDir, "b.txt").apply {
        writeText("第一章 起\n甲一。\n甲二。\n甲三。\n第二章 承\n乙一。\n乙二。\n")
    }).toString()
    private val texts get() = MimoStub.requests.map { it.getString("assistant") }

    @Before
    fun setUp() = runBlocking {
        settings.updateApiKey("sk-test")
        settings.updateBaseUrl(MimoStub.baseUrl)
        settings.updateDefaultVoice("茉莉")
        settings.updateDefaultStyle("温柔")
        settings.updateReaderParagraphGapMs(5)
        settings.updateReaderConservativeRequestIntervalMs(5)
        settings.updateReaderRetryBaseDelayMs(10)
        MimoStub.requests.clear()
    }

    private fun listen() = Robolectric.buildService(ReaderSpeechService::class.java,
        Intent().putExtra("uri", uri).putExtra("page_target_length", 8)).create().startCommand(0, 1)

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    @Test
    fun readsInOrderFollowsPagesPausesAndResumes() {
        val service = listen()
        waitFor { texts.size >= 2 }
        service.withIntent(Intent(ACTION_PAUSE)).startCommand(0, 2)
        val paused = texts.size
        Thread.sleep(300)
        assertEquals(paused, texts.size)
        service.withIntent(Intent(ACTION_RESUME)).startCommand(0, 3)
        waitFor { !ReaderSpeechService.listening.value }
        // The paragraph cut by the pause may be asked again, nothing else.
        assertEquals(listOf("甲一。", "甲二。", "甲三。", "乙一。", "乙二。"), texts.filterIndexed { i, t -> i == 0 || texts[i - 1] != t })
        assertEquals(setOf("茉莉" to "温柔"), MimoStub.requests.map { it.getString("voice") to it.getString("user") }.toSet())
        assertEquals(listOf(0 to 1, 1 to 0), shadowOf(app).broadcastIntents.filter { it.getStringExtra("uri") == uri }
            .map { it.getIntExtra("chapter_index", -1) to it.getIntExtra("page_index", -1) })
    }

    @Test
    fun stopsAfterOneChapter() {
        runBlocking { settings.updateReaderStopAfterChapters(1) }
        listen()
        waitFor { !ReaderSpeechService.listening.value }
        assertEquals(listOf("甲一。", "甲二。", "甲三。"), texts)
    }

    @Test
    fun retriesThenStopsAndLogs() {
        runBlocking { settings.updateBaseUrl("http://127.0.0.1:1"); settings.updateReaderRetryCount(2) }
        listen()
        waitFor { !ReaderSpeechService.listening.value }
        val errors = LogManager.readEntries(app, LogManager.LogFilter(level = "E"))
        assertEquals(3, errors.count { it.tag != ReaderSpeechService.TAG })
        assertEquals(1, errors.count { it.tag == ReaderSpeechService.TAG })
    }
}
