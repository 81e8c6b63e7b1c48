package com.zenlelin.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenlelin.MainActivity
import com.zenlelin.MimoStub
import com.zenlelin.data.SettingsRepository
import com.zenlelin.util.LogManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderSpeechTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application
    private val settings get() = SettingsRepository.getInstance(app)
    /**
     * Chapter one has three paragraphs of 122 characters ("甲n" plus 120 "天"), enough to span 3
     * pages. Chapter two has two short paragraphs.
     */
    private val book by lazy { File(app.filesDir, "书.txt").apply {
        writeText("第一章 起\n" + (1..3).joinToString("\n") { "甲$it" + "天".repeat(120) } + "\n第二章 承\n乙一\n乙二")
    } }
    private val service by lazy { Robolectric.setupService(ReaderSpeechService::class.java) }
    /**
     * The first two characters of each request's text name its paragraph, e.g. "甲1".
     */
    private val texts get() = MimoStub.requests.map { it.getString("assistant").take(2) }

    @Before
    fun setUp() = runBlocking {
        settings.updateApiKey("sk-test")
        settings.updateBaseUrl(MimoStub.baseUrl)
        // A 10 ms retry delay keeps the retry test short.
        settings.updateReaderRetryBaseDelayMs(10)
        // The request list lives for the whole JVM, so each test clears it to see only its own
        // requests.
        MimoStub.requests.clear()
    }

    // Hands the intents the app started to the service, as the system would.
    private fun listen() {
        rule.onNodeWithContentDescription("朗读").performClick()
        // Feeds every service intent the click started to the service. nextStartedService returns
        // null once none remain, which ends the loop.
        while (true) service.onStartCommand(shadowOf(app).nextStartedService ?: return, 0, 0)
    }
    /**
     * Starts reading the book directly and blocks until the service state returns to 0.
     */
    private fun read() = service.onStartCommand(Intent().putExtra("uri", Uri.fromFile(book).toString()), 0, 0).also { waitStopped() }
    private fun waitStopped() = rule.waitUntil(30_000) { ReaderSpeechService.state.value == 0 }
    private fun see(text: String) = rule.waitUntil(5000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun field(label: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement("5")

    @Test
    fun listensFromTheReaderWithPanelSettings() {
        rule.onNodeWithText("导入书籍").performClick()
        val shadow = shadowOf(rule.activity)
        // Answers the file picker as if the user chose the book.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(book)))
        see("第一章 起  1/3")
        // A tap in the centre shows the reader controls.
        rule.onRoot().performTouchInput { click(center) }
        rule.onNodeWithContentDescription("朗读设置").performClick()
        rule.onNodeWithText("茉莉").performScrollTo().performClick()
        rule.onNodeWithText("温柔").performScrollTo().performClick()
        field("段落间隔(毫秒)")
        field("请求间隔(毫秒)")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        listen()
        rule.waitUntil(30_000) { texts.size >= 2 }
        listen() // pause
        // While paused, no request may be added over a 300 ms window.
        Thread.sleep(300)
        val paused = texts
        Thread.sleep(300)
        assertEquals(paused, texts)
        listen() // resume
        waitStopped()
        // Consecutive duplicates are collapsed below, so only a re-asked cut paragraph is
        // tolerated.
        val all = texts
        // The paragraph cut by the pause may be asked again, nothing else.
        assertEquals(listOf("甲1", "甲2", "甲3", "乙一", "乙二"), all.filterIndexed { i, t -> i == 0 || all[i - 1] != t })
        // Every request carried the chosen voice and the chosen style in its user field.
        assertEquals(setOf("茉莉" to "温柔"), MimoStub.requests.map { it.getString("voice") to it.getString("user") }.toSet())
        see("第二章 承  1/1")
        // Panel choices are written to settings; both fields were set to 5.
        assertEquals(listOf("茉莉", "温柔", 5, 5), runBlocking { with(settings) { listOf(defaultVoice.first(),
            defaultStyle.first(), readerParagraphGapMs.first(), readerConservativeRequestIntervalMs.first()) } })
    }

    @Test
    fun stopsAfterOneChapter() {
        // Stopping after one chapter means only chapter one's three paragraphs are requested.
        runBlocking { settings.updateReaderStopAfterChapters(1) }
        read()
        assertEquals(listOf("甲1", "甲2", "甲3"), texts)
    }

    @Test
    fun retriesThenStopsAndLogs() {
        // Port 1 refuses connections. With 2 retries that is 3 failed attempts, each logged under
        // "MiMo", then one error from the service.
        runBlocking { settings.updateBaseUrl("http://127.0.0.1:1"); settings.updateReaderRetryCount(2) }
        read()
        assertEquals(List(3) { "MiMo" } + ReaderSpeechService.TAG,
            LogManager.readEntries(app, LogManager.LogFilter(level = "E")).map { it.tag })
    }
}
