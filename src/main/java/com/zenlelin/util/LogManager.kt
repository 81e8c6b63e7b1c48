/*
 * Appends tab-separated log lines to one file per day under filesDir/logs and reads them back for
 * a log screen. init must run first: until it has, write returns without writing anything. Writing
 * and readEntries are synchronized on the object.
 */
package com.zenlelin.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A log file per day in the app's files. */
object LogManager {
    data class LogEntry(val time: String, val level: String, val tag: String, val message: String)

    /** What the log screen selects: a day (null = all days), a level (null = all). */
    data class LogFilter(val dateYmd: String? = null, val level: String? = null)

    private var app: Context? = null

    /**
     * Keeps only the application context, which outlives any one activity.
     */
    fun init(context: Context) { app = context.applicationContext }

    fun i(tag: String, message: String) { write("I", tag, message) }

    fun e(tag: String, message: String) { write("E", tag, message) }

    private fun dir(context: Context) = File(context.filesDir, "logs")

    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        val d = dir(app ?: return).apply { mkdirs() }
        val now = Date()
        // Runs of tabs and line breaks become one space, so "a\tb" stays a single line with
        // exactly four fields.
        val line = listOf(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now), level, tag, message)
            .joinToString("\t") { it.replace(Regex("[\t\r\n]+"), " ") }
        // The day file is named after the date of the write, so entries after midnight go to the
        // next day's file.
        File(d, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log").appendText(line + "\n")
    }

    /** Days that have a log, newest first, as yyyy-MM-dd. */
    fun getAvailableDates(context: Context): List<String> =
        dir(context).list().orEmpty().filter { it.endsWith(".log") }.map { it.removeSuffix(".log") }.sortedDescending()

    @Synchronized
    fun readEntries(context: Context, filter: LogFilter): List<LogEntry> =
        (filter.dateYmd?.let { listOf(it) } ?: getAvailableDates(context).reversed()).flatMap { day ->
            File(dir(context), "$day.log").takeIf { it.exists() }?.readLines().orEmpty().mapNotNull {
                // The limit keeps any later tabs inside the message; lines without four fields are
                // skipped.
                val p = it.split("\t", limit = 4)
                // The time is prefixed with its day, since the file stores only the time of day.
                if (p.size == 4) LogEntry("$day ${p[0]}", p[1], p[2], p[3]) else null
            }
        }.filter { filter.level == null || it.level == filter.level }
}
