package com.zenlelin.reader

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset

data class TxtChapter(val title: String, val content: String)

data class TxtPage(val text: String)

/** Decodes and splits TXT novels. */
object TxtNovelParser {
    private val heading = Regex("""\s*(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节卷]|序章|序言|楔子|引子|尾声).{0,40}""")

    /** UTF-8 (with or without BOM), else GBK. */
    fun decode(bytes: ByteArray): String {
        val bom = bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, if (bom) 3 else 0, bytes.size - if (bom) 3 else 0)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("GBK"))
        }
    }

    /** Chapters by their headings; text before the first heading (or a book with none) still reads. */
    fun parse(text: String): List<TxtChapter> {
        val chapters = mutableListOf<TxtChapter>()
        var title: String? = null
        val body = mutableListOf<String>()
        fun flush() {
            if (title != null || body.isNotEmpty()) chapters += TxtChapter(title ?: "开始", body.joinToString("\n"))
            body.clear()
        }
        for (line in text.lines()) {
            val t = line.trim()
            if (heading.matches(line)) { flush(); title = t } else if (t.isNotEmpty()) body += t
        }
        flush()
        return chapters.ifEmpty { listOf(TxtChapter("开始", "")) }
    }

    /** Cuts a chapter into pages of about targetLength characters; the reader and the reading-aloud service share it. */
    fun paginate(chapter: TxtChapter, targetLength: Int): List<TxtPage> {
        val n = targetLength.coerceAtLeast(1)
        val pages = mutableListOf<TxtPage>()
        val page = StringBuilder()
        // Whole paragraphs while they fit; a paragraph longer than a page is split.
        for (part in chapter.content.lines().filter { it.isNotBlank() }.flatMap { it.chunked(n) }) {
            if (page.isNotEmpty() && page.length + 1 + part.length > n) { pages += TxtPage(page.toString()); page.clear() }
            if (page.isNotEmpty()) page.append('\n')
            page.append(part)
        }
        if (page.isNotEmpty() || pages.isEmpty()) pages += TxtPage(page.toString())
        return pages
    }
}
