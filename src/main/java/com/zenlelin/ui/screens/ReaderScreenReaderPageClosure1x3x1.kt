/*
 * Maps a single tap to one of three actions by its horizontal position within the input region.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

    /**
     * The width comes from size, the pointer region's pixel size.
     */
    internal fun ReaderScreenReaderPageClosure1x3x1(
        onPreviousPage: () -> Unit,
        onNextPage: () -> Unit,
        onCenterTap: () -> Unit,
    ): suspend PointerInputScope.() -> Unit = {
        detectTapGestures { offset: Offset ->
            // Left 32% goes back, right 32% goes forward, the middle toggles the menu.
            val width = size.width.toFloat()
            // With width 1000, taps at x below 320 go back.
            if (offset.x < 0.32f * width) {
                onPreviousPage()
            } else if (offset.x > width * 0.68f) {
                // Taps at x above 680 go forward.
                onNextPage()
            } else {
                // Taps from 320 to 680, bounds included, land here.
                onCenterTap()
            }
        }
    }
