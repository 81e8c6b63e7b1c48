package com.zenlelin.engine.mimo

import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.SynthesisResult
import com.zenlelin.engine.TTSEngine
import com.zenlelin.engine.VoiceInfo

/** The MiMo speech API engine (shared/MIMO.md). */
class MiMoEngine(private val settings: SettingsRepository) : TTSEngine {
    override val id = "mimo"
    override val name = "MiMo"

    override suspend fun getVoices(): List<VoiceInfo> = TODO()

    override fun getStyles(): List<String> = TODO()

    override suspend fun synthesize(text: String, voice: String, instruct: String, isDesign: Boolean): SynthesisResult = TODO()

    /** Speaks text in pieces, up to [concurrency] requests at once; hands 24 kHz PCM to onPcm in text order. */
    suspend fun synthesizeStreaming(text: String, voice: String, style: String, concurrency: Int, onPcm: (ByteArray) -> Unit) {
        TODO()
    }

    suspend fun addDesignedVoice(name: String, description: String): VoiceInfo = TODO()

    suspend fun addClonedVoice(name: String, sample: ByteArray, mimeType: String): VoiceInfo = TODO()

    suspend fun removeVoice(id: String) { TODO() }
}
