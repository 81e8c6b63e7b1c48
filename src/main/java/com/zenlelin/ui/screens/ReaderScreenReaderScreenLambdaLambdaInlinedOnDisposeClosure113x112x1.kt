/*
 * Unregisters a broadcast receiver from the given context when the owning Compose disposable
 * effect is disposed.
 */
package com.zenlelin.ui.screens

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class ReaderScreenReaderScreenLambdaLambdaInlinedOnDisposeClosure113x112x1(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Android throws here if the receiver is not currently registered with this context.
        context.unregisterReceiver(receiver)
    }
}
