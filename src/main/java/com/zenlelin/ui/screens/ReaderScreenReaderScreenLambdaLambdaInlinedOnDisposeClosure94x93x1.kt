/*
 * Turns reading mode off by passing false to the callback when the owning disposable effect is
 * disposed.
 */
package com.zenlelin.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class ReaderScreenReaderScreenLambdaLambdaInlinedOnDisposeClosure94x93x1(
    private val onReadingModeChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onReadingModeChanged(false)
    }
}
