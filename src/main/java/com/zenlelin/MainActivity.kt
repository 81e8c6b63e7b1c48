package com.zenlelin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.EngineRegistry
import com.zenlelin.ui.screens.*

private val TABS = listOf(
    "阅读" to Icons.AutoMirrored.Filled.MenuBook,
    "音色" to Icons.Filled.RecordVoiceOver,
    "设置" to Icons.Filled.Settings,
    "日志" to Icons.AutoMirrored.Filled.Article,
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EngineRegistry.init(this)
        setContent {
            val dark by SettingsRepository.getInstance(this).darkMode.collectAsState(false)
            SideEffect { WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark }
            MaterialTheme(if (dark) darkColorScheme() else lightColorScheme()) {
                var tab by remember { mutableIntStateOf(0) }
                var showBar by remember { mutableStateOf(true) }
                Scaffold(bottomBar = {
                    if (showBar) NavigationBar {
                        TABS.forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, label = { Text(label) })
                        }
                    }
                }) { padding ->
                    Box(Modifier.padding(padding)) {
                        when (tab) {
                            0 -> ReaderScreen(onReadingModeChanged = { showBar = !it })
                            1 -> VoiceManageScreen()
                            2 -> SettingsScreen()
                            else -> LogScreen()
                        }
                    }
                }
            }
        }
    }
}
