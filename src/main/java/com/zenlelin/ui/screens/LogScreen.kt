/*
 * Shows log entries filtered by date and level. A keyed effect reloads a triple on the IO
 * dispatcher whenever the filter, the selected date or the refresh counter changes. The triple
 * holds the available dates, the date to select and the entries, and the chips and the list are
 * drawn from it.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlelin.util.LogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// names to LogEntry.level
private val LEVELS = listOf("全部" to null, "信息" to "I", "错误" to "E")

@Composable
fun LogScreen() {
    val context = LocalContext.current
    // An empty string stands for all dates; after each load it is overwritten with the date the
    // loader returns.
    val selectedDate = remember { mutableStateOf("") }
    var filter by remember { mutableStateOf(LogManager.LogFilter()) }
    var result by remember { mutableStateOf(Triple(emptyList<String>(), "", emptyList<LogManager.LogEntry>())) }
    // Bumped by the refresh button only to restart the effect, so the load runs again with the
    // filters unchanged.
    var refreshes by remember { mutableIntStateOf(0) }
    LaunchedEffect(filter, selectedDate.value, refreshes) {
        result = withContext(Dispatchers.IO, LogScreenLogScreenRefreshResultClosure1x1(context, filter, selectedDate))
        // If the returned date differs from the selected one, the effect's key changes and the
        // load runs once more with that date.
        selectedDate.value = result.second
    }
    Column(Modifier.padding(16.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ refreshes++ }) { Text("刷新") }
            // The empty entry comes first and offers all dates, followed by each date the loader
            // found.
            for (d in listOf("") + result.first)
                FilterChip(selectedDate.value == d, { selectedDate.value = d }, { Text(d.ifBlank { "全部日期" }) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((name, level) in LEVELS) FilterChip(filter.level == level, { filter = filter.copy(level = level) }, { Text(name) })
        }
        LazyColumn {
            items(result.third) { Text("${it.time} ${it.level} ${it.tag}: ${it.message}") }
        }
    }
}
