/*
 * Acts as the system TextToSpeechService. onCreate starts coroutines that copy settings into
 * volatile fields. Each onSynthesizeText call blocks its thread while the active engine produces
 * PCM, then applies the tempo change and writes the audio to the system callback in buffer-sized
 * pieces. onStop cancels the current call through the job kept in running.
 */
package com.zenlelin.tts

import android.media.AudioFormat
import android.speech.tts.SynthesisCallback
import android.speech.tts.SynthesisRequest
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeechService
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.EngineRegistry
import com.zenlelin.engine.mimo.MiMoEngine
import com.zenlelin.util.LogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.math.PI
import kotlin.math.cos

/** The system TTS engine: speaks other apps' text through the current engine. */
class ZenleLinTTSService : TextToSpeechService() {
    @Volatile var currentVoice = "冰糖"
    @Volatile var currentStyle = "无"
    @Volatile var currentSpeed = 1.0f
    @Volatile var parallelSynthesis = false
    @Volatile var ttsConcurrency = 3
    @Volatile private var engineId = "mimo"
    @Volatile private var running: Job? = null
    /**
     * SupervisorJob stops one failing settings collector from cancelling the others; onDestroy
     * cancels them all together.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var settings: SettingsRepository

    override fun onCreate() {
        super.onCreate()
        EngineRegistry.init(this)
        settings = SettingsRepository.getInstance(this)
        scope.launch(block = ZenleLinTTSServiceOnCreateClosure6(settings, this))
        scope.launch(block = ZenleLinTTSServiceOnCreateClosure7(settings, this))
        scope.launch(block = ZenleLinTTSServiceOnCreateClosure8(settings, this))
        scope.launch(block = ZenleLinTTSServiceOnCreateClosure9(settings, this))
        scope.launch { settings.ttsConcurrency.collect { ttsConcurrency = it } }
        scope.launch { engineId = ZenleLinTTSServiceOnCreateEngineIdClosure(settings)(this) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * runBlocking holds the system's synthesis thread until the audio is done or has failed; its
     * Job is saved so that onStop, called from another thread, can cancel it.
     */
    public override fun onSynthesizeText(request: SynthesisRequest, callback: SynthesisCallback): Unit = runBlocking {
        running = coroutineContext[Job]
        var started = false
        // Starts the callback only once and only lazily, so the format is declared when audio is
        // ready, or just before done when no audio came.
        val ensureStarted = {
            if (!started) {
                started = true
                callback.start(24000, AudioFormat.ENCODING_PCM_16BIT, 1)
            }
        }
        try {
            // The engine id is read again for every request, so a change of engine applies from
            // the next utterance.
            engineId = ZenleLinTTSServiceOnSynthesizeTextEngineIdClosure(settings)(this)
            val engine = EngineRegistry.getActive(engineId)
            // A speechRate of 100 is normal speed: a request at 150 with currentSpeed 1.2 gives a
            // speed of 1.8, and a rate of 0 or below counts as 1.
            val rate = if (request.speechRate > 0) request.speechRate / 100f else 1f
            val speed = currentSpeed * rate
            val text = request.charSequenceText?.toString() ?: request.text.orEmpty()
            if (parallelSynthesis && engine is MiMoEngine) {
                ZenleLinTTSServiceOnSynthesizeTextClosure(engine, text, this@ZenleLinTTSService, currentStyle, ensureStarted, callback, speed)(this)
            } else {
                val result = engine.synthesize(text, currentVoice, currentStyle)
                ensureStarted()
                writePcm(callback, applySpeed(result.audioData, result.sampleRate, speed))
            }
            ensureStarted()
            callback.done()
        } catch (e: Exception) {
            // Cancellation from onStop arrives as a CancellationException, which is an Exception,
            // so it also reports error to the system.
            LogManager.e("TTS", "系统朗读失败: ${e.message}")
            callback.error()
        } finally {
            running = null
        }
    }

    override fun onStop() {
        running?.cancel()
    }

    /** Writes PCM in pieces no larger than the callback's buffer. */
    fun writePcm(callback: SynthesisCallback, pcm: ByteArray) {
        // For example, 10000 bytes with a maxBufferSize of 8192 are written as 8192 bytes and then
        // 1808.
        var offset = 0
        while (offset < pcm.size) {
            val n = minOf(callback.maxBufferSize, pcm.size - offset)
            callback.audioAvailable(pcm, offset, n)
            offset += n
        }
    }

    /** Changes the tempo of 16-bit mono PCM by windowed overlap-add; the pitch stays. */
    fun applySpeed(pcm: ByteArray, sampleRate: Int, speed: Float): ByteArray {
        if (speed == 1.0f || pcm.size < 4) return pcm
        // Reads little-endian bytes as signed samples: the low byte is masked to 0..255 and the
        // high byte keeps its sign; an odd trailing byte is dropped.
        val input = ShortArray(pcm.size / 2) { ((pcm[2 * it].toInt() and 0xff) or (pcm[2 * it + 1].toInt() shl 8)).toShort() }
        // Frames are 40 ms long and step by half a frame; at 24000 Hz that is a frame of 960
        // samples and a hop of 480.
        val frame = sampleRate / 25
        val hop = frame / 2
        val outLen = (input.size / speed).toInt()
        val sum = FloatArray(outLen + frame)
        val weight = FloatArray(outLen + frame)
        var o = 0
        while (o < outLen) {
            // The output frame at o copies the input frame that starts at o×speed; at speed 2, o =
            // 480 reads from sample 960, so 24000 input samples become 12000 without resampling.
            val i = (o * speed).toInt()
            for (k in 0 until minOf(frame, input.size - i)) {
                // Uses a Hann window plus 1e-3, so even the edge samples carry weight and every
                // position a frame covers has a nonzero divisor.
                val w = (0.5 - 0.5 * cos(2 * PI * k / frame)).toFloat() + 1e-3f
                sum[o + k] += input[i + k] * w
                weight[o + k] += w
            }
            o += hop
        }
        val out = ByteArray(outLen * 2)
        for (n in 0 until outLen) {
            // Dividing by the summed weights brings overlapping frames back to the original
            // amplitude; positions that no frame reached stay silent.
            val v = if (weight[n] > 0f) (sum[n] / weight[n]).toInt() else 0
            out[2 * n] = v.toByte()
            out[2 * n + 1] = (v shr 8).toByte()
        }
        return out
    }

    /**
     * Only the language code is checked, so country and variant are ignored, and a null code gives
     * LANG_NOT_SUPPORTED.
     */
    override fun onIsLanguageAvailable(lang: String?, country: String?, variant: String?): Int =
        if (lang in listOf("zho", "zh", "eng", "en")) TextToSpeech.LANG_COUNTRY_AVAILABLE else TextToSpeech.LANG_NOT_SUPPORTED

    override fun onGetLanguage(): Array<String> = arrayOf("zho", "CHN", "")

    override fun onLoadLanguage(lang: String?, country: String?, variant: String?): Int =
        onIsLanguageAvailable(lang, country, variant)
}
