/*
 * Coroutine body for the voice design preview. It raises isPreviewing and asks the engine
 * registered under the current id to synthesize in design mode, with an empty text and the
 * description as the instruction. It then plays the returned audio and clears the flag in every
 * case.
 */
package com.zenlelin.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenlelin.engine.EngineRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VoiceManageScreenDesignVoiceDialogClosure3x1x3x1x1(
    private val isPreviewing: MutableState<Boolean>,
    private val currentEngineId: State<String>,
    private val description: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isPreviewing.value = true
        try {
            val engine = EngineRegistry.getActive(currentEngineId.value)
            // Synthesis runs on the IO dispatcher, and withContext then returns to the caller's
            // context before playAudio is called.
            val result = withContext(Dispatchers.IO) {
                engine.synthesize(
                    text = "",
                    instruct = description.value,
                    isDesign = true
                )
            }
            playAudio(result.audioData)
        } catch (e: Exception) {
            // Preview errors are ignored
        } finally {
            isPreviewing.value = false
        }
    }
}
