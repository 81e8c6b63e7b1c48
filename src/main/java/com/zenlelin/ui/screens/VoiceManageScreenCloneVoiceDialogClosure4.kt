/*
 * Cancel action for the clone dialog: a text button whose click first halts an active recording
 * through stopRecording, using the shared recording flag and thread holder, and then calls
 * onDismiss.
 */
package com.zenlelin.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class VoiceManageScreenCloneVoiceDialogClosure4(
    private val onDismiss: () -> Unit,
    private val isRecording: MutableState<Boolean>,
    private val recordingThread: MutableState<Thread?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Stops a running recording before the dialog is dismissed
        val onClick = remember(onDismiss) {
            {
                if (isRecording.value) {
                    stopRecording(isRecording, recordingThread)
                }
                onDismiss()
            }
        }
        TextButton(onClick = onClick) {
            Text("取消")
        }
    }
}
