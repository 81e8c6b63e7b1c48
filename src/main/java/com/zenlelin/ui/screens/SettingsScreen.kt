/*
 * Builds the settings screen from SettingsRepository: engine choice, an API card, default style
 * and speech speed, and two switches. Values read with collectAsState mirror the repository, while
 * editable inputs use saved(), a remembered local state that starts at a given value and is
 * overwritten whenever the stored flow emits a new, distinct value. All writes run through
 * scope.launch, either through repository update methods or through the closure classes at the
 * end, two of which call updateDefaultStyle.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.zenlelin.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.EngineRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Label to base URL pairs; the API card shows the label whose URL equals the saved baseUrl, or the
 * custom label when none matches.
 */
val MIMO_API_PRESETS = listOf(
    "按量计费" to "https://api.xiaomimimo.com",
    "Token Plan (中国)" to "https://token-plan-cn.xiaomimimo.com",
    "Token Plan (新加坡)" to "https://token-plan-sgp.xiaomimimo.com",
    "Token Plan (阿姆斯特丹)" to "https://token-plan-ams.xiaomimimo.com",
)

// An input that starts from, and follows, the saved value.
@Composable
private fun <T> saved(flow: Flow<T>, initial: T) = remember { mutableStateOf(initial) }.also { s ->
    LaunchedEffect(flow) { flow.distinctUntilChanged().collect { s.value = it } }
}

/**
 * Wraps content in a full-width card with a titleMedium heading and 16 dp padding.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
fun SettingsScreen() {
    val settings = SettingsRepository.getInstance(LocalContext.current)
    val scope = rememberCoroutineScope()
    // Shows "mimo" as the engine until the repository's flow emits.
    val engineId = settings.currentEngine.collectAsState("mimo")
    val defaultStyle = settings.defaultStyle.collectAsState("无")
    // A stored value that changes while the user is typing replaces the local edit, because
    // saved() copies every distinct emission.
    val baseUrl = saved(settings.baseUrl, "")
    val speed = saved(settings.speed, 1f)
    val styleExpanded = remember { mutableStateOf(false) }
    // Re-read only when the engine id changes, so the style list follows the selected engine.
    val styles = remember(engineId.value) { mutableStateOf(EngineRegistry.getActive(engineId.value).getStyles()) }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp)) {
        Section("语音引擎") {
            // One chip per registered engine; the chip whose id equals the current engine is shown
            // selected, and tapping one stores its id.
            for (e in EngineRegistry.all()) FilterChip(
                e.id == engineId.value, { scope.launch { settings.updateCurrentEngine(e.id) } }, { Text(e.name) },
            )
        }
        Card(Modifier.fillMaxWidth()) {
            // Computed on each recomposition, the preset label and the saved inputs are handed to
            // SettingsScreenSettingsScreenClosure5x1x4, which is invoked with the card's
            // ColumnScope.
            SettingsScreenSettingsScreenClosure5x1x4(
                engineId, remember { mutableStateOf(false) },
                MIMO_API_PRESETS.firstOrNull { it.second == baseUrl.value }?.first ?: "自定义",
                scope, settings, baseUrl, saved(settings.apiKey, ""), remember { mutableStateOf(false) },
                saved(settings.userAgent, ""),
            )(this)
        }
        Section("默认风格") {
            ExposedDropdownMenuBox(styleExpanded.value, { styleExpanded.value = it }) {
                // Invoked with the dropdown box's scope; it receives styleExpanded, which the box
                // also toggles, and the styles list for the current engine.
                SettingsScreenSettingsScreenClosure5x1x6x1x4(
                    defaultStyle, scope, settings, saved(settings.defaultStyle, ""), styleExpanded, styles,
                )(this)
            }
            // Shows one decimal in the default locale, so 1.0 reads as 1.0.
            Text("语速 %.1f".format(speed.value))
            // Dragging only changes the local value; the setting is written once, when the drag
            // ends, within the 0.5 to 2 range.
            Slider(speed.value, { speed.value = it }, valueRange = 0.5f..2f, onValueChangeFinished = {
                scope.launch(block = SettingsScreenSettingsScreenClosure5x1x6x1x5x1x1(settings, speed.value))
            })
        }
        Section("其他") {
            // Each entry pairs a label, a Boolean setting flow and its update function; switches
            // show off until their flow emits.
            for ((text, flow, update) in listOf(
                Triple("深色模式", settings.darkMode, settings::updateDarkMode),
                Triple("并行合成", settings.parallelSynthesis, settings::updateParallelSynthesis),
            )) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text, Modifier.weight(1f))
                Switch(flow.collectAsState(false).value, { scope.launch { update(it) } })
            }
        }
    }
}

/**
 * Trailing arrow icon that follows the expanded state.
 */
internal class SettingsScreenSettingsScreenClosure5x1x4x1x2x2(private val expanded: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() = ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
}

internal class SettingsScreenSettingsScreenClosure5x1x4x1x2x4x1x1(private val name: String) : @Composable () -> Unit {
    @Composable override fun invoke() = Text(name)
}

internal class SettingsScreenSettingsScreenClosure5x1x6x1x4x2(private val expanded: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable override fun invoke() = ExposedDropdownMenuDefaults.TrailingIcon(expanded.value)
}

/**
 * A blank style input is stored as "无" rather than as an empty string.
 */
internal class SettingsScreenSettingsScreenClosure5x1x6x1x4x3x1x1(private val settings: SettingsRepository, private val styleInput: MutableState<String>) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = settings.updateDefaultStyle(styleInput.value.ifBlank { "无" })
}

internal class SettingsScreenSettingsScreenClosure5x1x6x1x4x4x1x1(private val item: String) : @Composable () -> Unit {
    @Composable override fun invoke() = Text(item)
}

/**
 * Stores the dropdown item that was picked as the default style.
 */
internal class SettingsScreenSettingsScreenClosure5x1x6x1x4x4x1x2x1x1(private val settings: SettingsRepository, private val item: String) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = settings.updateDefaultStyle(item)
}
