/*
 * Runs streaming synthesis with the service's current voice and concurrency and the given style,
 * passing each streamed PCM chunk through ensureStarted, then speed adjustment, then writePcm to
 * the callback.
 */
package com.zenlelin.tts

import android.speech.tts.SynthesisCallback

import com.zenlelin.engine.TTSEngine
import com.zenlelin.engine.mimo.MiMoEngine

import kotlinx.coroutines.CoroutineScope

internal class ZenleLinTTSServiceOnSynthesizeTextClosure(
    private val engine: TTSEngine,
    private val text: String,
    private val service: ZenleLinTTSService,
    private val style: String,
    private val ensureStarted: () -> Unit,
    private val callback: SynthesisCallback,
    private val effectiveSpeed: Float
) : suspend (CoroutineScope) -> Unit {
    /**
     * The cast throws if the engine is not a MiMoEngine. ensureStarted runs for every chunk, so it
     * must tolerate repeated calls.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        (engine as MiMoEngine).synthesizeStreaming(
            text,
            service.currentVoice,
            style,
            service.ttsConcurrency
        ) { pcm ->
            ensureStarted()
            // Streamed chunks are 24 kHz PCM
            service.writePcm(callback, service.applySpeed(pcm, 24000, effectiveSpeed))
        }
    }
}
