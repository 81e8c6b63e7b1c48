/*
 * Content for the record toggle inside a row. While isRecording is true it shows a red stop icon
 * with the elapsed seconds; otherwise it shows a microphone icon and a record label. Both branches
 * use the same 18 dp icon and 4 dp spacer.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class VoiceManageScreenCloneVoiceDialogClosure5x1x3x4(
    private val isRecording: MutableState<Boolean>,
    private val recordedSeconds: MutableLongState
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (isRecording.value) {
            Icon(Icons.Default.Stop, "停止", Modifier.size(18.dp), tint = Color.Red)
            Spacer(Modifier.width(4.dp))
            // Reads the long counter directly, so a value of 12 renders as 停止 (12s), and each
            // change to recordedSeconds recomposes this text.
            Text("停止 (${recordedSeconds.longValue}s)", color = Color.Red)
        } else {
            Icon(Icons.Default.Mic, "录音", Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text("录音")
        }
    }
}
