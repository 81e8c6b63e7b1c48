package com.zenlelin.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.WindowCompat
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.*
import androidx.test.espresso.matcher.ViewMatchers.withId
import com.zenlelin.MainActivity
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.EngineRegistry
import com.zenlelin.util.LogManager
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, because the rule creates a new activity for each test.
     */
    private val settings get() = SettingsRepository.getInstance(rule.activity)

    /**
     * tap is for nodes already on screen; click scrolls to the node first.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Saving is asynchronous, so the stored value is polled for up to 5 s.
     */
    private fun <T> saved(flow: Flow<T>, ok: (T) -> Boolean) = rule.waitUntil(5000) { ok(runBlocking { flow.first() }) }

    @Test
    fun apiConfigIsSavedShownAndReset() {
        tap("设置")
        click("按量计费")
        // Picking a preset fills in and saves its endpoint without pressing 保存配置.
        tap("Token Plan (中国)")
        rule.onNodeWithText("https://token-plan-cn.xiaomimimo.com").assertExists()
        saved(settings.baseUrl) { it == "https://token-plan-cn.xiaomimimo.com" }
        rule.onNodeWithText("API 端点地址").performTextReplacement("http://127.0.0.1:9")
        rule.onNodeWithText("API Key").performTextInput("sk-test")
        // The key is masked until 显示 is pressed and masked again by 隐藏.
        rule.onNodeWithContentDescription("显示").performClick()
        rule.onNodeWithText("sk-test").assertExists()
        rule.onNodeWithContentDescription("隐藏").performClick()
        rule.onNodeWithText("sk-test").assertDoesNotExist()
        click("保存配置")
        saved(settings.baseUrl) { it == "http://127.0.0.1:9" }
        saved(settings.apiKey) { it == "sk-test" }
        // After 测试连接 the key is stored empty and the default endpoint is shown again.
        click("测试连接")
        saved(settings.apiKey) { it == "" }
        rule.onNodeWithText("https://api.xiaomimimo.com").assertExists()
    }

    @Test
    fun styleAndSpeedAreSaved() {
        // Index 1 requires the engine to offer at least two styles.
        val style = EngineRegistry.getActive("mimo").getStyles()[1]
        tap("设置")
        // Dragging the slider from its centre to the right end must store a speed above 1.5.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performTouchInput { swipe(center, centerRight) }
        saved(settings.speed) { it > 1.5f }
        click("风格")
        tap(style)
        saved(settings.defaultStyle) { it == style }
        click("风格")
        // Typed free text is saved as the style only when focus leaves the field, here by tapping
        // the top-left corner of the content.
        rule.onNodeWithText("风格").performTextReplacement("轻快")
        onView(withId(android.R.id.content)).perform(GeneralClickAction(Tap.SINGLE, GeneralLocation.TOP_LEFT, Press.FINGER))
        saved(settings.defaultStyle) { it == "轻快" }
    }

    @Test
    fun darkModeSwitchesTheTheme() {
        val bars = WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView)
        tap("设置")
        // The light theme uses light status bars.
        check(bars.isAppearanceLightStatusBars)
        // The first toggle on the settings page switches dark mode.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        rule.waitUntil { !bars.isAppearanceLightStatusBars }
    }

    @Test
    fun barOpensTheLogOfAFailedSynthesis() {
        tap("设置")
        rule.onNodeWithText("保存配置").assertExists()
        tap("日志")
        runBlocking {
            settings.updateBaseUrl("http://127.0.0.1:9")
            LogManager.i("测试", "准备合成")
            // Port 9 makes synthesis fail, which writes an error entry after the info entry.
            check(runCatching { EngineRegistry.getActive("mimo").synthesize("你好") }.isFailure)
        }
        click("刷新")
        // The first available date is the one just written.
        val day = LogManager.getAvailableDates(rule.activity).first()
        rule.waitUntilExactlyOneExists(hasText(day))
        click(day)
        val error = LogManager.readEntries(rule.activity, LogManager.LogFilter(day, "E")).first()
        // Unfiltered, the info entry shows. The 错误 filter must hide it and keep the error.
        rule.waitUntilExactlyOneExists(hasText("准备合成", true))
        rule.onNodeWithText(error.message, true).assertExists()
        tap("错误")
        rule.waitUntilDoesNotExist(hasText("准备合成", true))
        rule.onNodeWithText(error.message, true).assertExists()
    }
}
