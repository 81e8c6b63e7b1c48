/*
 * Label inside a row for the audio file picker. It switches to the "file selected" text once
 * audioUri holds a value, and reading that state makes the label recompose when it changes.
 */
package com.zenlelin.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VoiceManageScreenCloneVoiceDialogClosure5x1x3x2(
    private val audioUri: MutableState<Uri?>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (audioUri.value != null) "已选择文件"
            else "选择音频文件"
        )
    }
}
