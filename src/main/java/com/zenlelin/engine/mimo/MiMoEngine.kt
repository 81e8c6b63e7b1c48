/*
 * Sends text to the MiMo chat-completions speech API over HttpURLConnection and gets back raw PCM,
 * either from one JSON reply or from a server-sent event stream. Custom voices are kept as a JSON
 * array in the engine's config string in SettingsRepository: a designed voice stores a
 * description, and a cloned voice stores a sample file path with its MIME type. Each request reads
 * the base URL, key and user agent from settings, picks one of three models by the kind of voice,
 * and posts on the IO dispatcher.
 */
package com.zenlelin.engine.mimo

import androidx.datastore.preferences.core.stringPreferencesKey
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.SynthesisResult
import com.zenlelin.engine.TTSEngine
import com.zenlelin.engine.VoiceInfo
import com.zenlelin.util.LogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.UUID

/** The MiMo speech API engine (shared/MIMO.md). */
class MiMoEngine(private val settings: SettingsRepository) : TTSEngine {
    override val id = "mimo"
    override val name = "MiMo"
    /**
     * The settings key that holds the custom voice array as text; add and removeVoice rewrite the
     * whole array on each call.
     */
    private val customKey = stringPreferencesKey("mimo_custom_voices")

    /**
     * An unset config arrives as an empty string and is read as an empty array; malformed text
     * makes the JSONArray constructor throw.
     */
    private suspend fun customs() = JSONArray(settings.engineConfig(customKey).first().ifEmpty { "[]" })

    /**
     * Searches the array by id; it returns null when nothing matches, as happens for every
     * built-in name, because custom ids start with custom_.
     */
    private suspend fun custom(voice: String): JSONObject? = customs().let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("id") == voice }
    }

    override suspend fun getVoices(): List<VoiceInfo> = BUILT_IN.map { VoiceInfo(it, it) } +
        customs().let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { VoiceInfo(it.getString("id"), it.getString("name"), true) } }

    override fun getStyles(): List<String> = listOf("无", "开心", "悲伤", "温柔", "严肃", "激动")

    /**
     * The whole reply is read, and message.audio.data of the first choice is Base64-decoded into
     * PCM; a missing field throws JSONException.
     */
    override suspend fun synthesize(text: String, voice: String, instruct: String, isDesign: Boolean): SynthesisResult =
        SynthesisResult(request(text, voice, instruct, isDesign, false) {
            val audio = JSONObject(it.reader().readText()).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getJSONObject("audio")
            Base64.getDecoder().decode(audio.getString("data"))
        })

    /** Speaks text in pieces, up to [concurrency] requests at once; hands 24 kHz PCM to onPcm in text order. */
    suspend fun synthesizeStreaming(text: String, voice: String, style: String, concurrency: Int, onPcm: (ByteArray) -> Unit) = coroutineScope {
        // Semaphore rejects fewer than one permit, so a concurrency of 0 or below becomes 1.
        val permits = Semaphore(concurrency.coerceAtLeast(1))
        // A piece is a run of non-terminators plus the punctuation that follows it, so "你好。再见！ok"
        // gives "你好。", "再见！" and "ok". All pieces are launched at once, but the permits let only
        // concurrency of them send. Awaiting in list order holds back a later piece that finishes
        // early, and a failed piece throws here and cancels the rest.
        Regex("[^。！？!?.\n]+[。！？!?.\n]*").findAll(text).map { it.value.trim() }.filter { it.isNotEmpty() }.toList()
            .map { piece -> async { permits.withPermit { request(piece, voice, style, false, true, ::readSse) } } }
            .forEach { onPcm(it.await()) }
    }

    /**
     * Only lines starting with data: count, and [DONE] stops the read early; each delta audio
     * chunk is Base64-decoded and appended, while chunks without audio add nothing.
     */
    private fun readSse(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        input.bufferedReader().useLines { lines ->
            for (line in lines) {
                val d = line.takeIf { it.startsWith("data:") }?.substring(5)?.trim() ?: continue
                if (d == "[DONE]") break
                val audio = JSONObject(d).getJSONArray("choices").getJSONObject(0).getJSONObject("delta").optJSONObject("audio")
                audio?.optString("data")?.let { out.write(Base64.getDecoder().decode(it)) }
            }
        }
        return out.toByteArray()
    }

    /**
     * Design mode, or a custom voice with a description, uses voicedesign, and the user message is
     * the description or, in design mode, the style. A custom voice with a sample uses voiceclone.
     * Anything else uses the plain model, and a blank voice becomes mimo_default. A style of "无"
     * or blank sends no user message.
     */
    private suspend fun <T> request(text: String, voice: String, style: String, isDesign: Boolean, stream: Boolean, read: (InputStream) -> T): T {
        val c = if (isDesign) null else custom(voice)
        val audio = JSONObject().put("format", "pcm16")
        var user = style.takeIf { it.isNotBlank() && it != "无" }
        val model = when {
            isDesign || c?.has("description") == true -> {
                if (c != null) user = c.getString("description")
                if (text.isBlank()) audio.put("optimize_text_preview", true)
                "mimo-v2.5-tts-voicedesign"
            }
            c != null -> {
                // The whole sample file is read and encoded again for every request, on the
                // caller's dispatcher before the switch to IO; a deleted file makes readBytes
                // throw.
                val sample = Base64.getEncoder().encodeToString(File(c.getString("sample")).readBytes())
                audio.put("voice", "data:${c.getString("mime")};base64,$sample")
                "mimo-v2.5-tts-voiceclone"
            }
            else -> { audio.put("voice", voice.ifBlank { "mimo_default" }); "mimo-v2.5-tts" }
        }
        val messages = JSONArray()
        user?.let { messages.put(JSONObject().put("role", "user").put("content", it)) }
        if (text.isNotBlank()) messages.put(JSONObject().put("role", "assistant").put("content", text))
        val body = JSONObject().put("model", model).put("messages", messages).put("audio", audio)
        if (stream) body.put("stream", true)
        // Trailing slashes are trimmed, so a base URL saved with a trailing slash still gets a
        // single slash before /v1.
        val url = settings.baseUrl.first().trimEnd('/') + "/v1/chat/completions"
        val key = settings.apiKey.first()
        val agent = settings.userAgent.first()
        LogManager.i(TAG, "$model voice=$voice style=$user stream=$stream chars=${text.length}")
        return withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("api-key", key)
                conn.setRequestProperty("User-Agent", agent)
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // Reading responseCode sends the request. A non-2xx reply throws IOException with
                // the API's error.message when the error body has that JSON shape, and "HTTP
                // <code>" otherwise.
                val code = conn.responseCode
                if (code !in 200..299) {
                    val err = conn.errorStream?.reader()?.readText().orEmpty()
                    throw IOException(runCatching { JSONObject(err).getJSONObject("error").getString("message") }.getOrNull() ?: "HTTP $code")
                }
                conn.inputStream.use(read)
            } catch (e: Exception) {
                LogManager.e(TAG, "$model: ${e.message ?: e}")
                throw e
            } finally { conn.disconnect() }
        }
    }

    suspend fun addDesignedVoice(name: String, description: String): VoiceInfo =
        add(JSONObject().put("name", name).put("description", description))

    suspend fun addClonedVoice(name: String, sample: ByteArray, mimeType: String): VoiceInfo {
        // The sample is saved to a file with a random name under files/voices; the entry keeps
        // only its path, and removeVoice deletes that file.
        val file = File(settings.context.filesDir, "voices/${UUID.randomUUID()}").apply { parentFile?.mkdirs(); writeBytes(sample) }
        return add(JSONObject().put("name", name).put("sample", file.path).put("mime", mimeType))
    }

    private suspend fun add(voice: JSONObject): VoiceInfo {
        // The id is custom_ followed by the first 8 characters of a random UUID; the entry is
        // appended and the whole array is saved back.
        voice.put("id", "custom_" + UUID.randomUUID().toString().take(8))
        settings.updateEngineConfig(customKey, customs().put(voice).toString())
        return VoiceInfo(voice.getString("id"), voice.getString("name"), true)
    }

    /**
     * Rebuilds the array without the entries whose id matches and deletes their sample files; an
     * unknown id writes the array back unchanged.
     */
    suspend fun removeVoice(id: String) {
        val a = customs()
        val keep = JSONArray()
        for (i in 0 until a.length()) a.getJSONObject(i).let {
            if (it.getString("id") != id) keep.put(it) else if (it.has("sample")) File(it.getString("sample")).delete()
        }
        settings.updateEngineConfig(customKey, keep.toString())
    }

    private companion object {
        const val TAG = "MiMo"
        val BUILT_IN = listOf("mimo_default", "冰糖", "茉莉", "苏打", "白桦", "Mia", "Chloe", "Milo", "Dean")
    }
}
