/*
 * Renders the preset picker inside an exposed dropdown box as a composable lambda object. The
 * anchored text field shows currentPresetDisplay and hosts a trailing toggle built from
 * presetExpanded. The menu reads that same presetExpanded state to decide whether it is open.
 * Picking an item writes its URL into baseUrlInput, then saves it through SettingsRepository on
 * the caller's coroutine scope, and then collapses the menu.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.zenlelin.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Read-only field showing the selected preset; the dropdown lists every preset and applies the chosen base URL.
@OptIn(ExperimentalMaterial3Api::class)
internal class SettingsScreenSettingsScreenClosure5x1x4x1x2(
    private val currentPresetDisplay: String,
    private val presetExpanded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val baseUrlInput: MutableState<String>,
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: ExposedDropdownMenuBoxScope) {
        // menuAnchor and ExposedDropdownMenu belong to ExposedDropdownMenuBoxScope, so both calls
        // must run inside this receiver.
        with(boxScope) {
            // The field only displays the preset, so onValueChange drops any edit.
            OutlinedTextField(
                value = currentPresetDisplay,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                readOnly = true,
                label = { Text("预设") },
                trailingIcon = { SettingsScreenSettingsScreenClosure5x1x4x1x2x2(presetExpanded)() },
            )
            ExposedDropdownMenu(
                expanded = presetExpanded.value,
                onDismissRequest = { presetExpanded.value = false },
            ) {
                // Each preset is destructured as a name and URL pair; the name is only displayed,
                // and the URL is what gets stored.
                for ((name, url) in MIMO_API_PRESETS) {
                    DropdownMenuItem(
                        text = { SettingsScreenSettingsScreenClosure5x1x4x1x2x4x1x1(name)() },
                        onClick = {
                            baseUrlInput.value = url
                            scope.launch { settings.updateBaseUrl(url) }
                            presetExpanded.value = false
                        },
                    )
                }
            }
        }
    }
}
