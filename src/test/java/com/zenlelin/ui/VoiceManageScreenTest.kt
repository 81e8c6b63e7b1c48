package com.zenlelin.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zenlelin.*
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.EngineRegistry
import com.zenlelin.ui.screens.wav
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceManageScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val settings get() = SettingsRepository.getInstance(rule.activity)

    /**
     * Every test starts on the 音色 tab against the stub, after the built-in 冰糖 has loaded.
     */
    @Before fun openTab() {
        runBlocking { settings.updateBaseUrl(MimoStub.baseUrl); settings.updateApiKey("sk-test") }
        rule.onNodeWithText("音色").performClick()
        waitFor("冰糖")
    }

    /**
     * Substring match. With gone true, it waits until no node contains the text.
     */
    private fun waitFor(text: String, gone: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone }

    /**
     * Waits for the dialog's 保存 button to disappear, then for the new voice to be listed.
     */
    private fun save(name: String) {
        rule.onNodeWithText("保存").performClick()
        waitFor("保存", gone = true)
        waitFor(name)
    }

    @Test fun listShowsBuiltInVoices() {
        for (v in listOf("茉莉", "苏打", "白桦")) rule.onNodeWithText(v, substring = true).assertExists()
    }

    @Test fun choosingAVoiceMakesItTheDefault() {
        rule.onNodeWithText("茉莉", substring = true).performClick()
        rule.waitUntil(5_000) { runBlocking { settings.defaultVoice.first() } == "茉莉" }
    }

    @Test fun designedVoiceIsPreviewedAndSaved() {
        var written = 0
        // Counts bytes written to any AudioTrack, which shows the preview was played.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data.size }
        rule.onNodeWithText("设计音色").performClick()
        rule.onNodeWithText("名称").performTextInput("小雨")
        rule.onNodeWithText("音色描述").performTextInput("温柔的年轻女声")
        rule.onNodeWithText("试听音色").performClick()
        rule.waitUntil(20_000) { written > 0 }
        save("小雨")
    }

    @Test fun clonedVoiceFromAFileSpeaksThroughTheCloneModel() {
        // wav wraps 16000 bytes of PCM in a WAV header, so the file reads as a valid sample.
        val file = File(rule.activity.cacheDir, "s.wav").apply { writeBytes(wav(ByteArray(16000) { (it % 64).toByte() })) }
        rule.onNodeWithText("克隆音色").performClick()
        rule.onNodeWithText("名称").performTextInput("阿明")
        rule.onNodeWithText("选择音频文件").performClick()
        val activity = shadowOf(rule.activity)
        // On idle, so the picker launch has been recorded before its result is delivered.
        rule.runOnIdle {
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        rule.onNodeWithText("已选择文件").assertExists()
        save("阿明")
        val engine = EngineRegistry.getActive("mimo")
        val audio = runBlocking { engine.synthesize("你好", engine.getVoices().first { it.name == "阿明" }.id) }.audioData
        assertTrue(audio.isNotEmpty())
        // The saved clone voice must reach the stub through the clone model.
        assertTrue(MimoStub.requests.any { "voiceclone" in it.toString() })
    }

    @Test fun recordingLeavesAWavFile() {
        // Deleted first so a file left by an earlier run cannot pass the check.
        val file = File(System.getProperty("java.io.tmpdir"), "recording.wav").apply { delete() }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read sleeps 20 ms and reports a full buffer, giving a steady stream of fake
        // samples.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, o: Int, n: Int, b: Boolean): Int { Thread.sleep(20); return n }
        })
        rule.onNodeWithText("克隆音色").performClick()
        rule.onNodeWithText("录音").performClick()
        waitFor("停止")
        // Records for about 300 ms before stopping.
        Thread.sleep(300)
        rule.onNodeWithText("停止", substring = true).performClick()
        waitFor("已选择文件")
        val bytes = file.readBytes()
        // A WAV file starts with "RIFF" and has a 44-byte header, so a larger size means samples
        // were written.
        assertEquals("RIFF", String(bytes, 0, 4))
        assertTrue(bytes.size > 44)
    }
}
