/*
 * Suspend callable that reloads the available log dates, checks the selected date against them,
 * and reads the entries filtered by that date.
 */
package com.zenlelin.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlelin.util.LogManager
import kotlinx.coroutines.CoroutineScope

internal class LogScreenLogScreenRefreshResultClosure1x1(
    private val appContext: Context,
    private val filter: LogManager.LogFilter,
    private val selectedDate: MutableState<String>,
) : suspend (CoroutineScope) -> Triple<List<String>, String, List<LogManager.LogEntry>> {

    override suspend fun invoke(scope: CoroutineScope): Triple<List<String>, String, List<LogManager.LogEntry>> {
        // Fetched first, because the selected date is validated against this list.
        val dates = LogManager.getAvailableDates(appContext)
        // A selected date that no longer has a log file falls back to "no date"
        val current = selectedDate.value.takeIf { it.isBlank() || it in dates }.orEmpty()
        // An empty date is passed as a null dateYmd, not as an empty string.
        val entries = LogManager.readEntries(appContext, filter.copy(dateYmd = current.ifBlank { null }))
        // Positional order: dates, resolved date, entries.
        return Triple(dates, current, entries)
    }
}
