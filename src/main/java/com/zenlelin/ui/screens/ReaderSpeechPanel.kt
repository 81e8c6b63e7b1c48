/*
 * Shows the reader's reading-aloud panel: voice and style choices for the active engine, each
 * marked against the saved default, plus six numeric fields. The voice list reloads whenever the
 * current engine changes. Each numeric field edits a local int draft that is loaded once from its
 * setting, and every edit launches the matching entry of saves in the composition's coroutine
 * scope.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.EngineRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The reader's reading-aloud settings (panelMode 2). */
@Composable
internal fun ReaderSpeechPanel() {
    val context = LocalContext.current
    val settings = remember { SettingsRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val current by settings.currentEngine.collectAsState("")
    // Keyed on current, so switching engine re-runs getVoices; if it throws, getOrDefault(value)
    // keeps the list already shown, which is empty at first.
    val voices by produceState(emptyList(), current) { value = runCatching { EngineRegistry.getActive(current).getVoices() }.getOrDefault(value) }
    val voice by settings.defaultVoice.collectAsState("")
    val style by settings.defaultStyle.collectAsState("")
    // Each of the six flows gets its own remembered int that shows 0 until first() delivers the
    // stored value; it is read once, so later changes to the setting do not reach the draft.
    val drafts = with(settings) { listOf(readerParagraphGapMs, readerSleepMinutes, readerStopAfterChapters,
        readerConservativeRequestIntervalMs, readerRetryCount, readerRetryBaseDelayMs) }
        .map { flow -> remember { mutableIntStateOf(0) }.also { LaunchedEffect(Unit) { it.intValue = flow.first() } } }
    // Indexes here must line up with drafts and with the six labels below: entry i saves drafts[i]
    // and sits under label i.
    val saves = listOf<suspend (CoroutineScope) -> Unit>(ReaderScreenReaderScreenClosure17x22x1x1(settings, drafts[0]),
        ReaderScreenReaderScreenClosure17x23x1x1(settings, drafts[1]), ReaderScreenReaderScreenClosure17x24x1x1(settings, drafts[2]),
        ReaderScreenReaderScreenClosure17x25x1x1(settings, drafts[3]), ReaderScreenReaderScreenClosure17x26x1x1(settings, drafts[4]),
        ReaderScreenReaderScreenClosure17x27x1x1(settings, drafts[5]))
    @Composable
    fun choice(name: String, chosen: Boolean, save: suspend (CoroutineScope) -> Unit) =
        Text((if (chosen) "✓ " else "") + name, Modifier.clickable { scope.launch(block = save) }.padding(8.dp))
    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text("音色")
        voices.forEach { choice(it.name, it.id == voice, ReaderScreenReaderScreenClosure17x14x1x1(settings, it)) }
        Text("风格")
        EngineRegistry.getActive(current).getStyles().forEach { choice(it, it == style, ReaderScreenReaderScreenClosure17x15x1x1(settings, it)) }
        listOf("段落间隔(毫秒)", "定时停止(分钟)", "读完几章停止", "请求间隔(毫秒)", "重试次数", "重试基础延时(毫秒)")
            .forEachIndexed { i, label ->
                OutlinedTextField(drafts[i].intValue.toString(), {
                    // Keeps only digits and at most seven of them, so the value always fits in an
                    // Int; "12a5" becomes 125 and an empty field becomes 0. Every keystroke
                    // launches a save.
                    drafts[i].intValue = it.filter(Char::isDigit).take(7).toIntOrNull() ?: 0
                    scope.launch(block = saves[i])
                }, label = { Text(label) })
            }
    }
}
