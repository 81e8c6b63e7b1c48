/*
 * Turns a horizontal swipe into a page change. The shared dragDistance is reset to 0 on drag
 * start, has each dragAmount added during the drag, and is read once at drag end. A null value
 * counts as 0.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.atomic.AtomicReference

    /**
     * Drag deltas are in pixels. Drags of +30 and +60 sum to 90, which passes the 80 threshold and
     * goes to the previous page.
     */
    internal fun ReaderScreenReaderPageClosure1x2(
        dragDistance: AtomicReference<Float?>,
        onPreviousPage: () -> Unit,
        onNextPage: () -> Unit,
    ): suspend PointerInputScope.() -> Unit = {
        detectHorizontalDragGestures(onDragStart = {
            dragDistance.set(0.0f)
        }, onDragEnd = {
            // A swipe longer than 80px turns the page.
            val distance = dragDistance.get() ?: 0.0f
            if (distance > 80.0f) {
                // A positive total, a rightward drag, means the previous page.
                onPreviousPage()
            } else if (distance < -80.0f) {
                // A leftward total below -80 goes to the next page. Totals from -80 to 80 do
                // nothing.
                onNextPage()
            }
        }, onHorizontalDrag = { _: PointerInputChange, dragAmount: Float ->
            dragDistance.set((dragDistance.get() ?: 0.0f) + dragAmount)
        })
    }
