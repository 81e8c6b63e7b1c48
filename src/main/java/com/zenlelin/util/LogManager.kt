package com.zenlelin.util

import android.content.Context

/** A log file per day in the app's files. */
object LogManager {
    data class LogEntry(val time: String, val level: String, val tag: String, val message: String)

    /** What the log screen selects: a day (null = all days), a level (null = all). */
    data class LogFilter(val dateYmd: String? = null, val level: String? = null)

    fun init(context: Context) { TODO() }

    fun i(tag: String, message: String) { TODO() }

    fun e(tag: String, message: String) { TODO() }

    /** Days that have a log, newest first, as yyyy-MM-dd. */
    fun getAvailableDates(context: Context): List<String> = TODO()

    fun readEntries(context: Context, filter: LogFilter): List<LogEntry> = TODO()
}
