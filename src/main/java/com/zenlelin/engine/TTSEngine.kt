package com.zenlelin.engine

/** A voice that an engine can speak with. */
data class VoiceInfo(val id: String, val name: String, val custom: Boolean = false)

/** Synthesized audio: mono 16-bit PCM. */
class SynthesisResult(val audioData: ByteArray, val sampleRate: Int = 24000)

/** A speech engine. */
interface TTSEngine {
    val id: String
    val name: String

    /** Built-in voices, then the designed and cloned ones. */
    suspend fun getVoices(): List<VoiceInfo>

    /** Styles offered, "无" first. */
    fun getStyles(): List<String>

    suspend fun synthesize(
        text: String,
        voice: String = "",
        instruct: String = "无",
        isDesign: Boolean = false,
    ): SynthesisResult
}
