/*
 * Label for the preview button in a row. It shows a 16 dp spinner while isPreviewing is true and
 * the preview text otherwise; the design preview coroutine sets and clears that flag.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VoiceManageScreenDesignVoiceDialogClosure3x1x4(
    private val isPreviewing: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (isPreviewing.value) {
            CircularProgressIndicator(Modifier.size(16.dp))
        } else {
            Text("试听音色")
        }
    }
}
