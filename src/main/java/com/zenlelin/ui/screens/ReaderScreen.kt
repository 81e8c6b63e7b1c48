/*
 * Hosts the TXT reader. With no open book it shows a bookshelf grid fed by the reader_books flow;
 * with a book open it parses the file and shows one page at a time. Position lives in remembered
 * states: chapters, the chapter and page indices, and the current pages. Only setPosition changes
 * these, through the local go, which page turns, the catalog, the saved position and capacity
 * changes all call, and each move is saved through ReaderBookDao. Reading aloud runs in
 * ReaderSpeechService, which is started with the position and page length, and whose state flow
 * drives the listening and paused flags.
 */
package com.zenlelin.ui.screens

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.zenlelin.data.AppDatabase
import com.zenlelin.data.ReaderBookEntity
import com.zenlelin.reader.ReaderSpeechService
import com.zenlelin.reader.TxtChapter
import com.zenlelin.reader.TxtNovelParser
import com.zenlelin.reader.TxtPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

/**
 * The broadcast action that the open book's receiver is registered for, not exported, for as long
 * as that book is open.
 */
const val READER_POSITION_ACTION = "com.zenlelin.READER_POSITION"

/** The file's display name, else the uri's last path segment. */
fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
    // A thrown query, a null cursor or an empty cursor all fall through to the uri's last path
    // segment, which may itself be null.
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
}.getOrNull() ?: uri.lastPathSegment

/**
 * Resets the reading UI for a newly opened book: menu and panels closed, not listening, not
 * paused, no paragraph selected. The book's position is applied later, once parsing finishes.
 */
internal fun openBook(
    currentBook: MutableState<ReaderBookEntity?>,
    menuVisible: MutableState<Boolean>,
    panelMode: MutableIntState,
    isListening: MutableState<Boolean>,
    isPaused: MutableState<Boolean>,
    selectedParagraphIndex: MutableState<Int?>,
    entity: ReaderBookEntity,
) {
    currentBook.value = entity
    menuVisible.value = false
    panelMode.intValue = 0
    isListening.value = false
    isPaused.value = false
    selectedParagraphIndex.value = null
}

/** Shows a chapter's page (cut with pageTargetLength) and saves it as the book's position. */
internal fun setPosition(
    chapters: MutableState<List<TxtChapter>>,
    currentBook: MutableState<ReaderBookEntity?>,
    pageTargetLength: MutableIntState,
    chapterIndex: MutableIntState,
    pageIndex: MutableIntState,
    pageAnimationForward: MutableState<Boolean>,
    pageAnimationKey: MutableLongState,
    pages: MutableState<List<TxtPage>>,
    selectedParagraphIndex: MutableState<Int?>,
    scope: CoroutineScope,
    db: AppDatabase,
    newChapterIndex: Int,
    newPageIndex: Int,
    forward: Boolean,
) {
    // Does nothing while no book is open or before the chapters are parsed.
    val book = currentBook.value ?: return
    if (chapters.value.isEmpty()) return
    // Clamps both indices, so a stale saved position or Int.MAX_VALUE lands in range: in a chapter
    // of 5 pages, page Int.MAX_VALUE becomes page 4.
    val c = newChapterIndex.coerceIn(chapters.value.indices)
    // The chapter is cut into pages again on every move with the current pageTargetLength, so the
    // pages follow the latest measured capacity.
    pages.value = TxtNovelParser.paginate(chapters.value[c], pageTargetLength.intValue)
    val p = newPageIndex.coerceIn(pages.value.indices)
    chapterIndex.intValue = c
    pageIndex.intValue = p
    pageAnimationForward.value = forward
    // Bumped on every move, so AnimatedContent gets a new target even when the page text is the
    // same.
    pageAnimationKey.longValue++
    selectedParagraphIndex.value = null
    // Saved in the background in the screen's scope; the UI does not wait for the database write.
    scope.launch { db.readerBookDao().updatePosition(book.uri, c, p) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(onReadingModeChanged: (Boolean) -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.getInstance(context) }
    val scope = rememberCoroutineScope()
    // The DAO flow is remembered once and collected as state, so the shelf starts empty and
    // redraws whenever the table changes.
    val books by remember { db.readerBookDao().observeAll() }.collectAsState(emptyList())
    val currentBook = remember { mutableStateOf<ReaderBookEntity?>(null) }
    val menuVisible = remember { mutableStateOf(false) }
    val panelMode = remember { mutableIntStateOf(0) } // 0 none, 1 catalog, 2 settings
    val isListening = remember { mutableStateOf(false) }
    val isPaused = remember { mutableStateOf(false) }
    val selectedParagraphIndex = remember { mutableStateOf<Int?>(null) }
    val chapters = remember { mutableStateOf(emptyList<TxtChapter>()) }
    val chapterIndex = remember { mutableIntStateOf(0) }
    val pageIndex = remember { mutableIntStateOf(0) }
    val pages = remember { mutableStateOf(emptyList<TxtPage>()) }
    // The starting page length, used until the measured capacity replaces it.
    val pageTargetLength = remember { mutableIntStateOf(220) }
    val pageAnimationForward = remember { mutableStateOf(true) }
    val pageAnimationKey = remember { mutableLongStateOf(0L) }
    // The chosen uris are handled in the screen's scope, which receives the same states that
    // openBook resets.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        scope.launch(block = ReaderScreenReaderScreenOpenDocumentLauncherClosure1x1x1(
            uris, context, db, currentBook, menuVisible, panelMode, isListening, isPaused, selectedParagraphIndex))
    }
    fun go(chapter: Int, page: Int, forward: Boolean) = setPosition(chapters, currentBook, pageTargetLength, chapterIndex,
        pageIndex, pageAnimationForward, pageAnimationKey, pages, selectedParagraphIndex, scope, db, chapter, page, forward)
    // Forward goes to the next page, else to the first page of the next chapter, else stays put.
    // Backward goes to the previous page, else to the last page of the previous chapter by passing
    // Int.MAX_VALUE, which setPosition clamps.
    fun turn(forward: Boolean) {
        val c = chapterIndex.intValue
        val p = pageIndex.intValue
        if (forward) {
            if (p + 1 < pages.value.size) go(c, p + 1, true) else if (c + 1 < chapters.value.size) go(c + 1, 0, true)
        } else if (p > 0) go(c, p - 1, false) else if (c > 0) go(c - 1, Int.MAX_VALUE, false)
    }

    val book = currentBook.value
    // With no open book the shelf is shown and the function returns, so none of the reading
    // effects below are composed.
    if (book == null) {
        val onOpen = ReaderScreenReaderScreenClosure14x2x1(currentBook, menuVisible, panelMode, isListening, isPaused, selectedParagraphIndex)
        val onDelete: (ReaderBookEntity) -> Unit = { scope.launch(block = ReaderScreenReaderScreenClosure14x3x1x1(db, it)) }
        Scaffold(topBar = { TopAppBar(title = { Text("书架") }, actions = { ReaderScreenReaderScreenClosure13x1(launcher)(this) }) }) { padding ->
            val shelf = books
            val cell = BookshelfItemContent(shelf, { ReaderScreenBookshelfClosure1x1x3x1x1(onOpen, it)() },
                { ReaderScreenBookshelfClosure1x1x3x2x1x1x1x1(onDelete, it)() })
            LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.padding(padding), contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The first grid cell opens the document picker for plain and other text files.
                item { ReaderScreenBookshelfClosure1x1x1 { launcher.launch(arrayOf("text/plain", "text/*")) }(this) }
                // Items are keyed by uri, so each cell keeps its state when the title order moves
                // books around.
                items(shelf.size, BookshelfKey({ it.uri }, shelf), BookshelfSpan({ _, _ -> GridItemSpan(1) }, shelf),
                    BookshelfContentType(BookshelfContentTypeDefault, shelf)) { cell.invoke(this, it) }
            }
        }
        return
    }

    // Back closes an open panel first; only when no panel is open does it leave the book for the
    // shelf.
    BackHandler { if (panelMode.intValue != 0) panelMode.intValue = 0 else currentBook.value = null }
    // Keyed on the book's uri, so reading mode is reported again whenever a different book opens.
    DisposableEffect(book.uri) {
        onReadingModeChanged(true)
        ReaderScreenReaderScreenLambdaLambdaInlinedOnDisposeClosure94x93x1(onReadingModeChanged)
    }
    DisposableEffect(book.uri) {
        val receiver = ReaderScreenReaderScreenReceiverClosure16x1x1(book, chapterIndex, pageIndex, chapters, currentBook,
            pageTargetLength, pageAnimationForward, pageAnimationKey, pages, selectedParagraphIndex, scope, db)
        // RECEIVER_NOT_EXPORTED stops other apps from sending to this receiver; it is registered
        // again for each book because it captures that book.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(READER_POSITION_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        ReaderScreenReaderScreenLambdaLambdaInlinedOnDisposeClosure113x112x1(context, receiver)
    }
    // Sends the current position, the selected paragraph (0 when none is selected) and the page
    // length, so the service can cut pages with the same paginate rule; the menu sends a null
    // action when nothing is playing yet.
    fun speech(action: String?) = context.startService(Intent(context, ReaderSpeechService::class.java).setAction(action)
        .putExtra("uri", book.uri).putExtra("chapter_index", chapterIndex.intValue).putExtra("page_index", pageIndex.intValue)
        .putExtra("paragraph_index", selectedParagraphIndex.value ?: 0).putExtra("page_target_length", pageTargetLength.intValue))
    // A state above 0 means the service is listening, whether speaking or paused; a state equal to
    // PAUSED also sets the paused flag.
    LaunchedEffect(Unit) { ReaderSpeechService.state.collect { isListening.value = it > 0; isPaused.value = it == ReaderSpeechService.PAUSED } }
    // When the book closes or changes, reading aloud is stopped, but only if the service last
    // reported that it was listening.
    DisposableEffect(book.uri) { onDispose { if (isListening.value) speech(ReaderSpeechService.ACTION_STOP) } }
    // Parsing is keyed on uri: a null result means still loading, and a failure is shown in place
    // of pages.
    val parsed by produceState<Result<List<TxtChapter>>?>(null, book.uri) {
        val result = withContext(Dispatchers.IO) { ReaderScreenReaderScreenParsedClosure12x1x1(context, book)(this) }
        result.onSuccess {
            chapters.value = it
            // Jumps to the saved position; go clamps it and also writes it back to the database.
            go(book.lastChapterIndex, book.lastPageIndex, true)
        }
        value = result
    }
    Surface(Modifier.fillMaxSize()) {
        Box {
            val result = parsed
            if (result == null) {
                Text("加载中…", Modifier.align(Alignment.Center))
            } else if (result.isFailure) {
                Text("无法打开这本书：${result.exceptionOrNull()?.message}", Modifier.align(Alignment.Center).padding(24.dp))
            } else if (pages.value.isNotEmpty()) {
                val chapter = chapters.value[chapterIndex.intValue]
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    // Both pointer handlers receive turn(false) and turn(true); the second
                    // handler's last lambda closes an open panel, else shows or hides the menu.
                    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()
                        .pointerInput(Unit, ReaderScreenReaderPageClosure1x2(AtomicReference(null), { turn(false) }, { turn(true) }))
                        .pointerInput(Unit, ReaderScreenReaderPageClosure1x3x1({ turn(false) }, { turn(true) }) {
                            if (panelMode.intValue != 0) panelMode.intValue = 0 else menuVisible.value = !menuVisible.value
                        })) {
                        // Characters that fit (18sp wide, 30sp lines); one full page of them sets pageTargetLength.
                        val capacity = (maxWidth.value / 18).toInt() * (maxHeight.value / 30).toInt()
                        // Reruns whenever the box size changes the capacity; a length that differs
                        // is stored, and the current chapter is cut again at the same page index.
                        // For example, 360 by 600 dp gives 20 × 20 = 400 characters.
                        LaunchedEffect(capacity) {
                            ReaderScreenReaderPageClosure1x1x1({ _, _ -> }, chapterIndex.intValue, listOf(TxtPage(" ".repeat(capacity)))) {
                                if (it != pageTargetLength.intValue) {
                                    pageTargetLength.intValue = it
                                    go(chapterIndex.intValue, pageIndex.intValue, true)
                                }
                            }(this)
                        }
                        // The key pairs the move counter with the page text; forward slides the
                        // new page in from the right, and backward slides it in from the left.
                        AnimatedContent(pageAnimationKey.longValue to pages.value[pageIndex.intValue].text, transitionSpec = {
                            val sign = if (pageAnimationForward.value) 1 else -1
                            slideInHorizontally { it * sign } togetherWith slideOutHorizontally { -it * sign }
                        }, label = "page") { Text(it.second, fontSize = 18.sp, lineHeight = 30.sp) }
                    }
                    // The page number is shown counting from 1.
                    Text("${chapter.title}  ${pageIndex.intValue + 1}/${pages.value.size}",
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (menuVisible.value) {
                Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), tonalElevation = 3.dp) {
                    Row(Modifier.padding(8.dp), Arrangement.SpaceEvenly) {
                        IconButton({ panelMode.intValue = 1 }) { Icon(Icons.AutoMirrored.Filled.List, "目录") }
                        // Reading aloud starts here.
                        IconButton({ speech(if (!isListening.value) null else if (isPaused.value) ReaderSpeechService.ACTION_RESUME
                            else ReaderSpeechService.ACTION_PAUSE) }, Modifier.semantics { contentDescription = "朗读" },
                            content = ReaderScreenReaderBottomMenuClosure1x1x3x2(isListening.value, isPaused.value))
                        IconButton({ panelMode.intValue = 2 }) { Icon(Icons.Default.Settings, "朗读设置") }
                    }
                }
            }
            // Panel 2 covers 80% of the width with the reading-aloud settings.
            if (panelMode.intValue == 2) Surface(Modifier.fillMaxHeight().fillMaxWidth(0.8f), tonalElevation = 6.dp) { ReaderSpeechPanel() }
            if (panelMode.intValue == 1) {
                Surface(Modifier.fillMaxHeight().fillMaxWidth(0.8f), tonalElevation = 6.dp) {
                    // The catalog opens scrolled to the current chapter. Choosing a chapter goes
                    // to its first page, animates forward only when it comes after the current
                    // one, and closes both the panel and the menu.
                    LazyColumn(state = rememberLazyListState(chapterIndex.intValue), contentPadding = PaddingValues(12.dp)) {
                        items(chapters.value.size, itemContent = ReaderScreenCatalogPanelClosure2x1x1x1(chapters.value, {
                            go(it, 0, it > chapterIndex.intValue)
                            panelMode.intValue = 0
                            menuVisible.value = false
                        }, chapterIndex.intValue))
                    }
                }
            }
        }
    }
}
