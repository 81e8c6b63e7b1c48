/*
 * Renders the content of an exposed dropdown box for choosing a style: an editable single-line
 * text field that anchors the menu, and a menu listing the available styles. The field and the
 * menu share styleInputState and styleExpandedState, so typing, picking an item and dismissing all
 * act on the same values. Picking an item writes it into the input, launches a coroutine with the
 * repository and that item, then closes the menu.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.zenlelin.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing the composable lambda type directly lets an instance be passed wherever the
 * dropdown box expects its content block.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class SettingsScreenSettingsScreenClosure5x1x6x1x4(
    private val defaultStyleState: State<String>,
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val styleInputState: MutableState<String>,
    private val styleExpandedState: MutableState<Boolean>,
    private val stylesState: State<List<String>>,
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {

    @Composable
    override operator fun invoke(
        boxScope: ExposedDropdownMenuBoxScope,
    ) {
        OutlinedTextField(
            value                = styleInputState.value,
            onValueChange        = { v: String -> styleInputState.value = v },
            modifier             = with(boxScope) {
                // menuAnchor is only reachable inside the box scope, hence the with(boxScope)
                // wrapper; PrimaryEditable makes the field the menu's anchor while it still
                // accepts typed text.
                Modifier
                    .fillMaxWidth()
                    .menuAnchor(
                        type              = MenuAnchorType.PrimaryEditable
                    )
            },
            label                = { Text("风格") },
            placeholder          = { Text("输入或选择风格") },
            trailingIcon         = { SettingsScreenSettingsScreenClosure5x1x6x1x4x2(styleExpandedState)() },
            singleLine           = true)

        // The menu rebuilds from stylesState on each composition, so an empty list opens an empty
        // menu. On dismiss, if the default is "A" and the input is still "A", the menu just
        // closes.
        boxScope.ExposedDropdownMenu(
            expanded       = styleExpandedState.value,
            onDismissRequest = {
                styleExpandedState.value = false
                // Persist the typed style only when it differs from the stored default
                if (styleInputState.value != defaultStyleState.value)
                    scope.launch(block = SettingsScreenSettingsScreenClosure5x1x6x1x4x3x1x1(settings, styleInputState))
            }, content = {
                stylesState.value.forEach { item: String ->
                    DropdownMenuItem(
                        text = { SettingsScreenSettingsScreenClosure5x1x6x1x4x4x1x1(item)() },
                        onClick = {
                            styleInputState.value = item
                            scope.launch(block = SettingsScreenSettingsScreenClosure5x1x6x1x4x4x1x2x1x1(settings, item))
                            styleExpandedState.value = false
                        })
                }
            })
    }
}
