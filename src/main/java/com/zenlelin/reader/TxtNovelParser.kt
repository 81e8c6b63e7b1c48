package com.zenlelin.reader

data class TxtChapter(val title: String, val content: String)

data class TxtPage(val text: String)

/** Decodes and splits TXT novels. */
object TxtNovelParser {
    /** UTF-8 (with or without BOM), else GBK. */
    fun decode(bytes: ByteArray): String = TODO()

    /** Chapters by their headings; text before the first heading (or a book with none) still reads. */
    fun parse(text: String): List<TxtChapter> = TODO()

    /** Cuts a chapter into pages of about targetLength characters; the reader and the reading-aloud service share it. */
    fun paginate(chapter: TxtChapter, targetLength: Int): List<TxtPage> = TODO()
}
