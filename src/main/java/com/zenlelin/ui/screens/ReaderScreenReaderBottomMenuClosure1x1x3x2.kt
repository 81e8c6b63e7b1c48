/*
 * Returns icon content for a play/pause control, chosen from the listening and paused flags.
 */
package com.zenlelin.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

    /**
     * When isListening is false, the play icon shows whatever isPaused holds. The icon has no
     * content description.
     */
    internal fun ReaderScreenReaderBottomMenuClosure1x1x3x2(
        isListening: Boolean,
        isPaused: Boolean,
    ): @Composable () -> Unit = {
                // Pause only while speech is actively playing.
                Icon(imageVector = if (isListening && !isPaused) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null)
    }
