package com.zenlelin.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TxtNovelParserTest {
    @Test
    fun decodesUtf8WithAndWithoutBomElseGbk() {
        val text = "第一章 风起\n　　他来了。"
        assertEquals(text, TxtNovelParser.decode(text.toByteArray()))
        // A leading UTF-8 BOM is dropped.
        assertEquals(text, TxtNovelParser.decode(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray()))
        // Bytes that are not valid UTF-8 are decoded as GBK.
        assertEquals(text, TxtNovelParser.decode(text.toByteArray(charset("GBK"))))
    }

    @Test
    fun splitsAtHeadingsKeepingTheTextBeforeThem() {
        // Text before the first heading becomes chapter "开始". Blank lines and leading full-width
        // spaces are dropped, and both "第12章" and "第十二回" count as headings.
        val chapters = TxtNovelParser.parse("书名\n\n楔子\n引言\n第12章 夜\n　　一段\n第十二回 完\n二段")
        assertEquals(listOf("开始", "楔子", "第12章 夜", "第十二回 完"), chapters.map { it.title })
        assertEquals(listOf("书名", "引言", "一段", "二段"), chapters.map { it.content })
        // Without any heading the whole text is one chapter "开始".
        assertEquals(listOf(TxtChapter("开始", "只有\n正文")), TxtNovelParser.parse("只有\n正文"))
    }

    @Test
    fun pagesKeepParagraphsAndSplitLongOnes() {
        val pages = TxtNovelParser.paginate(TxtChapter("c", "aaaa\nbbbb\nccccccccccccc\nd"), 10)
        // With a limit of 10, whole paragraphs are joined while they fit ("aaaa\nbbbb" is 9). The
        // 13-character paragraph is cut 10 + 3, and its tail joins "d".
        assertEquals(listOf("aaaa\nbbbb", "cccccccccc", "ccc\nd"), pages.map { it.text })
        assertTrue(pages.all { it.text.length <= 10 })
    }
}
