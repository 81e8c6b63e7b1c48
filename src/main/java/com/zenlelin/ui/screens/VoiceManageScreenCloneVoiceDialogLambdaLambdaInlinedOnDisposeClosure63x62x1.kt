/*
 * Disposal half of a DisposableEffect. It holds the recorder state so that leaving composition
 * stops and frees any AudioRecord still stored there.
 */
package com.zenlelin.ui.screens

import android.media.AudioRecord
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VoiceManageScreenCloneVoiceDialogLambdaLambdaInlinedOnDisposeClosure63x62x1(
    private val recorder: MutableState<AudioRecord?>
) : DisposableEffectResult {
    override fun dispose() {
        // Releases a recorder that is still held when the dialog leaves composition
        val recorderValue: AudioRecord? = recorder.value
        if (recorderValue != null) {
            // Any exception from stop or release is swallowed, so disposal itself never throws;
            // release runs only after stop returns normally.
            try {
                recorderValue.stop()
                recorderValue.release()
            } catch (e: Exception) {
            }
        }
    }
}
