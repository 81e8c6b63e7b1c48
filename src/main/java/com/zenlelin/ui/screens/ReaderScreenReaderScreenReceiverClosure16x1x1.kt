/*
 * Broadcast receiver bound to one open book that moves the reader to a chapter and page sent in an
 * intent. It acts only on intents for this book's URI and fills any missing index from the current
 * position. It drops unknown chapters and moves to the current position, then passes every shared
 * state holder, the scope and the database to setPosition along with the direction of travel.
 */
package com.zenlelin.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.zenlelin.data.AppDatabase
import com.zenlelin.data.ReaderBookEntity
import com.zenlelin.reader.TxtChapter
import com.zenlelin.reader.TxtPage

import kotlinx.coroutines.CoroutineScope

class ReaderScreenReaderScreenReceiverClosure16x1x1(
    private val book: ReaderBookEntity,
    private val chapterIndex: MutableIntState,
    private val pageIndex: MutableIntState,
    private val chapters: MutableState<List<TxtChapter>>,
    private val currentBook: MutableState<ReaderBookEntity?>,
    private val pageTargetLength: MutableIntState,
    private val pageAnimationForward: MutableState<Boolean>,
    private val pageAnimationKey: MutableLongState,
    private val pages: MutableState<List<TxtPage>>,
    private val selectedParagraphIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val db: AppDatabase
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra("uri") != book.uri) return
        // A missing extra keeps the current value, so an intent carrying only page_index moves
        // within the current chapter.
        val nextChapter = intent.getIntExtra("chapter_index", chapterIndex.intValue)
        val nextPage = intent.getIntExtra("page_index", pageIndex.intValue)
        // With an empty chapter list no index is valid, so every intent is dropped.
        if (nextChapter !in chapters.value.indices) return
        if (nextChapter == chapterIndex.intValue && nextPage == pageIndex.intValue) return
        // Direction example: from chapter 2 page 5, a target of chapter 2 page 3 gives false, and
        // a target of chapter 3 page 0 gives true.
        setPosition(
            chapters = chapters,
            currentBook = currentBook,
            pageTargetLength = pageTargetLength,
            chapterIndex = chapterIndex,
            pageIndex = pageIndex,
            pageAnimationForward = pageAnimationForward,
            pageAnimationKey = pageAnimationKey,
            pages = pages,
            selectedParagraphIndex = selectedParagraphIndex,
            scope = scope,
            db = db,
            newChapterIndex = nextChapter,
            newPageIndex = nextPage,
            forward = nextChapter > chapterIndex.intValue ||
                (nextChapter == chapterIndex.intValue && nextPage > pageIndex.intValue)
        )
    }
}
