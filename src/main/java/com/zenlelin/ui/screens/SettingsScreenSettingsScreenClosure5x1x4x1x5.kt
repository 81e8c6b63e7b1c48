/*
 * Supplies the trailing icon for the API key field. Its button flips the shared apiKeyVisible
 * state, and because that state is read during composition, the icon and its accessibility text
 * recompose to match.
 */
package com.zenlelin.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Toggles whether the API key is shown in plain text.
internal class SettingsScreenSettingsScreenClosure5x1x4x1x5(
    private val apiKeyVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = { apiKeyVisible.value = !apiKeyVisible.value }) {
            Icon(
                imageVector = if (apiKeyVisible.value) {
                    Icons.Filled.VisibilityOff
                } else {
                    Icons.Filled.Visibility
                },
                contentDescription = if (apiKeyVisible.value) {
                    "隐藏"
                } else {
                    "显示"
                },
            )
        }
    }
}
