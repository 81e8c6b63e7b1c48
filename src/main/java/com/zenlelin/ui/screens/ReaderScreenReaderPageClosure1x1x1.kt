/*
 * Reports a chapter's measured pages, then derives a page-length target from them.
 */
package com.zenlelin.ui.screens

import com.zenlelin.reader.TxtPage
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

    /**
     * The target is the rounded mean page text length, clamped to 90..520. For example, lengths
     * 100 and 301 give 200.5, which rounds to 201, and a mean of 40 becomes 90.
     */
    internal fun ReaderScreenReaderPageClosure1x1x1(
        onPagesMeasured: (Int, List<TxtPage>) -> Unit,
        chapterIndex: Int,
        measuredPages: List<TxtPage>,
        onPageTargetChanged: (Int) -> Unit,
    ): suspend CoroutineScope.() -> Unit = {
        onPagesMeasured(chapterIndex, measuredPages)
        // Average page length, 220 when no pages were measured.
        val averageTextLength = measuredPages.map { it.text.length }.takeIf { it.isNotEmpty() }?.average()?.roundToInt() ?: 220
        onPageTargetChanged(averageTextLength.coerceIn(90, 520))
    }
