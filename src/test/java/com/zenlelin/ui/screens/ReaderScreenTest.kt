/*
 * Runs the reader end to end under Robolectric. It writes a UTF-8 book and a GBK book into app
 * storage and returns both through the import picker's result. It then pages through the first
 * book by tap and swipe, jumps chapters through the catalog and checks that the shelf and
 * reopening resume at the saved page. Finally it deletes a book, confirms only the other stays in
 * the database, and opens a book whose file has been removed.
 */
package com.zenlelin.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.zenlelin.MainActivity
import com.zenlelin.data.AppDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring matching lets a page header such as "chapter 1/" match whatever the total page
     * count turns out to be. Each wait times out after 5000 ms.
     */
    private fun see(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * The back press goes through the activity's dispatcher on the UI thread, the same path a
     * system back gesture takes.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
    private fun touch(block: TouchInjectionScope.() -> Unit) = rule.onRoot().performTouchInput(block)

    @Test
    fun importReadCatalogResumeDeleteAndMissingFile() {
        val dir = rule.activity.filesDir
        // Thirty lines of over forty characters make the first chapter long enough for the page-3
        // checks below.
        val first = (1..30).joinToString("\n") { "段$it " + "字".repeat(40) }
        val utf8 = File(dir, "三章书.txt").apply { writeText("第一章 起\n$first\n第二章 承\n二\n第三章 合\n终") }
        // Writing GBK bytes makes the importer read a file that is not UTF-8.
        val gbk = File(dir, "旧书.txt").apply { writeBytes("第一章 旧\n旧文".toByteArray(charset("GBK"))) }

        rule.onNodeWithText("导入书籍").performClick()
        val shadow = shadowOf(rule.activity)
        // One URI goes in data and the other in clipData, so the import must read both fields to
        // bring in both books.
        shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
            Intent().apply { data = Uri.fromFile(utf8); clipData = ClipData.newRawUri(null, Uri.fromFile(gbk)) })
        see("第一章 起  1/") // the first import opens
        // A tap 20 px inside the right edge goes forward one page, and a tap at the left edge goes
        // back. The swipes below move the same way.
        touch { click(centerRight - Offset(20f, 0f)) }
        see("第一章 起  2/")
        touch { swipeLeft(right - 30f, left + 30f) }
        see("第一章 起  3/")
        touch { click(centerLeft + Offset(20f, 0f)) }
        see("第一章 起  2/")
        touch { swipeRight(left + 30f, right - 30f) }
        see("第一章 起  1/")
        // The catalog button is only pressed after this centre tap.
        touch { click(center) }
        rule.onNodeWithContentDescription("目录").performClick()
        rule.onNodeWithText("第三章 合").performClick()
        see("第三章 合  1/1")
        back()
        see("第3章 · 第1页")
        rule.onNodeWithText("旧书").assertExists()
        rule.onNodeWithText("三章书").performClick()
        see("第三章 合  1/1")
        back()
        see("三章书")
        // This matches the clickable node next to the book's title in the unmerged tree, which
        // removes that book.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("三章书")), useUnmergedTree = true).performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasText("三章书")).fetchSemanticsNodes().isEmpty() }
        // The stored title keeps the file name with its extension.
        assertEquals(listOf("旧书.txt"), runBlocking { AppDatabase.getInstance(rule.activity).readerBookDao().observeAll().first() }.map { it.title })

        gbk.delete()
        rule.onNodeWithText("旧书").performClick()
        see("无法打开这本书")
    }
}
