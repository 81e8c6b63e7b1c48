/*
 * Renders the API configuration card of the settings screen as a Compose column: an optional
 * billing-mode dropdown, then endpoint and key fields, then save and test buttons. All editable
 * values live in MutableState holders passed in from outside, so this class reads and writes
 * shared state and keeps none of its own. The dropdown content, the key-visibility icon and both
 * button actions are built by separate classes. Those classes receive the same state handles and
 * the repository, and the button actions run as coroutines in the supplied scope.
 */
package com.zenlelin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.zenlelin.data.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each field is a reference to state owned by the caller. Passing the same holders to the nested
 * pieces lets a write in one place be seen by every other reader on the next recomposition.
 */
internal class SettingsScreenSettingsScreenClosure5x1x4(
    private val currentEngineId: State<String>,
    private val presetExpanded: MutableState<Boolean>,
    private val currentPresetDisplay: String,
    private val scope: CoroutineScope,
    private val settings: SettingsRepository,
    private val baseUrlInput: MutableState<String>,
    private val apiKeyInput: MutableState<String>,
    private val apiKeyVisible: MutableState<Boolean>,
    private val userAgentInput: MutableState<String>,
) {
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
              .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "API 配置",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Billing mode picker, shown only for the mimo engine
            if (currentEngineId.value == "mimo") {
                Text(
                    text = "计费模式",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The box is driven by presetExpanded, and it writes each requested
                // expand/collapse back to that state. The child receives the same presetExpanded
                // and baseUrlInput handles, so any write it makes to them is seen by this box and
                // by the endpoint field below.
                ExposedDropdownMenuBox(
                    expanded = presetExpanded.value,
                    onExpandedChange = { presetExpanded.value = it }
                ) {
                    SettingsScreenSettingsScreenClosure5x1x4x1x2(
                        currentPresetDisplay,
                        presetExpanded,
                        scope,
                        settings,
                        baseUrlInput
                    )(this)
                }
                Spacer(modifier = Modifier.height(4.dp))
                // The hint tells users that the expected key prefix depends on the chosen billing
                // mode.
                Text(
                    text = "💡 按量计费使用 sk-xxxxx 格式 API Key（限时免费）\n💡 Token Plan 使用 tp-xxxxx 格式 API Key",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // This is a controlled field: it shows baseUrlInput and writes every edit back to it.
            // Without that write the typed text would never appear.
            OutlinedTextField(
                value = baseUrlInput.value,
                onValueChange = { baseUrlInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API 端点地址") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            // When apiKeyVisible is false, PasswordVisualTransformation masks only what is drawn,
            // and apiKeyInput still holds the full key. The trailing icon is given the same
            // apiKeyVisible state.
            OutlinedTextField(
                value = apiKeyInput.value,
                onValueChange = { apiKeyInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("API Key") },
                trailingIcon = {
                    SettingsScreenSettingsScreenClosure5x1x4x1x5(apiKeyVisible)()
                },
                visualTransformation = if (apiKeyVisible.value) VisualTransformation.None
                else PasswordVisualTransformation(),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each click launches a new coroutine. The block receives the state holders
                // themselves, not copies of their text at click time.
                Button(onClick = {
                    scope.launch(
                        block = SettingsScreenSettingsScreenClosure5x1x4x1x6x1x1x1(
                            settings,
                            baseUrlInput,
                            apiKeyInput,
                            userAgentInput
                        )
                    )
                }) {
                    Text("保存配置")
                }
                // The test action receives only the repository and none of the input states.
                // Nothing here stops repeated clicks from starting overlapping coroutines.
                OutlinedButton(onClick = {
                    scope.launch(block = SettingsScreenSettingsScreenClosure5x1x4x1x6x2x1x1(settings))
                }) {
                    Text("测试连接")
                }
            }
        }
  }
}
