/*
 * Lists the active engine's voices, lets the user pick the default voice, and opens dialogs to
 * design or clone a voice on the engine cast to MiMoEngine. The list reloads when the engine or a
 * refresh counter changes, and closing a dialog or deleting a voice bumps that counter. Cloning
 * can record 16 kHz mono PCM16 from the microphone on its own thread. runRecordingLoop collects
 * that audio and posts progress, errors and the finished WAV file's URI back to the main thread
 * through a Handler, and stopRecording ends it by clearing the shared isRecording flag.
 */
package com.zenlelin.ui.screens

import android.Manifest
import android.media.*
import android.media.AudioFormat.*
import android.net.Uri
import android.os.*
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts.*
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenlelin.data.SettingsRepository
import com.zenlelin.engine.*
import com.zenlelin.engine.mimo.MiMoEngine
import kotlinx.coroutines.*
import java.io.*
import java.nio.*

@Composable
private fun <T> state(v: T) = remember { mutableStateOf(v) }

@Composable
fun VoiceManageScreen() {
    val context = LocalContext.current
    val settings = remember { SettingsRepository.getInstance(context) }
    val engineId = settings.currentEngine.collectAsState("mimo")
    val defaultVoice by settings.defaultVoice.collectAsState("")
    val scope = rememberCoroutineScope()
    var voices by state(emptyList<VoiceInfo>())
    var refresh by state(0)
    // 0 means no dialog, 1 the design dialog and 2 the clone dialog.
    var dialog by state(0)
    LaunchedEffect(engineId.value, refresh) {
        // On failure the previously loaded list stays on screen.
        voices = runCatching { EngineRegistry.getActive(engineId.value).getVoices() }.getOrDefault(voices)
    }
    // The cast runs only when mimo() is called, so a non-MiMoEngine engine throws
    // ClassCastException there. In the delete path runCatching turns it into a toast, and in the
    // dialogs it becomes the shown error.
    val mimo = { EngineRegistry.getActive(engineId.value) as MiMoEngine }
    // Bumping refresh re-runs the LaunchedEffect above, so a voice added in a dialog appears in
    // the list.
    val close: () -> Unit = { dialog = 0; refresh++ }
    Column(Modifier.padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ dialog = 1 }) { Text("设计音色") }
            Button({ dialog = 2 }) { Text("克隆音色") }
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            for (v in voices) {
                // The whole row sets the default voice; the RadioButton has no click handler of
                // its own.
                ListItem({ Text(v.name) }, Modifier.clickable { scope.launch { settings.updateDefaultVoice(v.id) } },
                    leadingContent = { RadioButton(v.id == defaultVoice, null) },
                    trailingContent = if (v.custom) {
                        { IconButton({ scope.launch { runCatching { mimo().removeVoice(v.id) }.onFailure {
                            // refresh is bumped whether or not removal succeeded, so the list is
                            // reloaded either way.
                            Toast.makeText(context, "删除失败: ${it.message}", Toast.LENGTH_SHORT).show() }; refresh++ } }) { Icon(Icons.Default.Delete, "删除") } }
                    } else null)
            }
        }
    }
    if (dialog == 1) DesignVoiceDialog(engineId, mimo, close)
    if (dialog == 2) CloneVoiceDialog(mimo, close)
}

@Composable
private fun VoiceDialog(
    title: String, name: MutableState<String>, error: MutableState<String?>, save: suspend () -> Unit, onDone: () -> Unit,
    dismiss: @Composable () -> Unit, content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Dismissing the dialog calls onDone. Save calls onDone only when save() returns normally; any
    // thrown Exception keeps the dialog open and shows its message. The button stays disabled
    // while the name is blank.
    AlertDialog(onDone, {
        TextButton({ scope.launch { try { save(); onDone() } catch (e: Exception) { error.value = "保存失败: ${e.message}" } } },
            enabled = name.value.isNotBlank()) { Text("保存") }
    }, dismissButton = dismiss, title = { Text(title) }, text = {
        Column {
            OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") })
            content()
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    })
}

@Composable
private fun DesignVoiceDialog(engineId: State<String>, mimo: () -> MiMoEngine, onDone: () -> Unit) {
    val description = state("")
    val isPreviewing = state(false)
    val name = state("")
    val scope = rememberCoroutineScope()
    // The error state is created here and never set by this dialog itself, so only failures from
    // save reach it.
    VoiceDialog("设计音色", name, state(null), { mimo().addDesignedVoice(name.value, description.value) }, onDone,
        { TextButton(onDone) { Text("取消") } }) {
        OutlinedTextField(description.value, { description.value = it }, label = { Text("音色描述") })
        // Preview is disabled while the description is blank or a preview is already running.
        OutlinedButton({ scope.launch { VoiceManageScreenDesignVoiceDialogClosure3x1x3x1x1(isPreviewing, engineId, description)(this) } },
            enabled = description.value.isNotBlank() && !isPreviewing.value) { VoiceManageScreenDesignVoiceDialogClosure3x1x4(isPreviewing)(this) }
    }
}

@Composable
private fun CloneVoiceDialog(mimo: () -> MiMoEngine, onDone: () -> Unit) {
    val resolver = LocalContext.current.contentResolver
    val audioUri = state<Uri?>(null)
    val isRecording = state(false)
    val recordingThread = state<Thread?>(null)
    val recordedSeconds = remember { mutableLongStateOf(0L) }
    val recorder = state<AudioRecord?>(null)
    val name = state("")
    val error = state<String?>(null)
    DisposableEffect(Unit) { VoiceManageScreenCloneVoiceDialogLambdaLambdaInlinedOnDisposeClosure63x62x1(recorder) }
    // A cancelled pick returns null and leaves the earlier choice in place.
    val picker = rememberLauncherForActivityResult(GetContent()) { if (it != null) audioUri.value = it }
    val permission = rememberLauncherForActivityResult(RequestPermission()) {
        if (!it) error.value = "需要录音权限" else try {
            // The buffer holds at least 3200 bytes, 0.1 s of 16 kHz PCM16 mono at 32000 bytes per
            // second; maxOf also covers a negative error code from getMinBufferSize.
            val size = maxOf(AudioRecord.getMinBufferSize(16000, CHANNEL_IN_MONO, ENCODING_PCM_16BIT), 3200)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, size)
            recorder.value = record
            record.startRecording()
            isRecording.value = true
            recordedSeconds.longValue = 0
            // Arguments follow runRecordingLoop's parameter order; isRecording serves both as the
            // loop flag and as the state cleared at the end, and the start time is taken here so
            // the counter measures from this moment.
            recordingThread.value = Thread(VoiceManageScreenLambda7(record, ByteArray(size), ByteArrayOutputStream(), Handler(Looper.getMainLooper()),
                size, isRecording, System.currentTimeMillis(), recordedSeconds, isRecording, recordingThread, audioUri, error)).apply { start() }
        } catch (e: Exception) { error.value = "录音失败: ${e.message}" }
    }
    VoiceDialog("克隆音色", name, error, {
        // With no audio chosen this throws IllegalStateException, and VoiceDialog shows its
        // message as the error.
        val uri = checkNotNull(audioUri.value) { "请选择音频文件" }
        // The file is read on the IO dispatcher; a null stream from the resolver throws and is
        // reported the same way.
        val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)!!.use { it.readBytes() } }
        // Falls back to audio/wav when the resolver reports no MIME type, which covers files
        // written by the recording loop.
        mimo().addClonedVoice(name.value, bytes, resolver.getType(uri) ?: "audio/wav")
    }, onDone, { VoiceManageScreenCloneVoiceDialogClosure4(onDone, isRecording, recordingThread)() }) {
        Row {
            // Picking a file is blocked while recording, so a finished recording cannot overwrite
            // a fresh pick mid-way.
            OutlinedButton({ picker.launch("audio/*") }, enabled = !isRecording.value) { VoiceManageScreenCloneVoiceDialogClosure5x1x3x2(audioUri)(this) }
            OutlinedButton({ if (isRecording.value) stopRecording(isRecording, recordingThread) else permission.launch(Manifest.permission.RECORD_AUDIO) }) { VoiceManageScreenCloneVoiceDialogClosure5x1x3x4(isRecording, recordedSeconds)(this) }
        }
    }
}

/**
 * Clearing the flag ends the loop at its next check; join waits at most 500 ms on the calling
 * thread, so the loop may still be finishing when this returns.
 */
fun stopRecording(isRecording: MutableState<Boolean>, recordingThread: MutableState<Thread?>) {
    isRecording.value = false
    recordingThread.value?.join(500)
}

fun runRecordingLoop(
    record: AudioRecord, buffer: ByteArray, stream: ByteArrayOutputStream, handler: Handler, count: Int,
    recording: MutableState<Boolean>, timestamp: Long, recordedSeconds: MutableLongState, isRecording: MutableState<Boolean>,
    recordingThread: MutableState<Thread?>, audioUri: MutableState<Uri?>, error: MutableState<String?>,
) {
    try {
        // Runs on the recording thread; each pass blocks in read until the buffer is filled or an
        // error occurs.
        while (recording.value) {
            val n = record.read(buffer, 0, count)
            // A negative count is an AudioRecord error code and ends the loop.
            if (n < 0) break
            stream.write(buffer, 0, n)
            // Elapsed whole seconds are published on the main thread; 2500 ms since start shows as
            // 2.
            handler.post { recordedSeconds.longValue = (System.currentTimeMillis() - timestamp) / 1000 }
        }
        record.stop()
        record.release()
        // java.io.tmpdir is the app's cacheDir on Android
        val file = File(System.getProperty("java.io.tmpdir"), "recording.wav").apply { writeBytes(wav(stream.toByteArray())) }
        handler.post { audioUri.value = Uri.fromFile(file) }
    } catch (e: Exception) {
        handler.post { error.value = "录音失败: ${e.message}" }
    }
    // Runs after both success and failure, so the button always returns to its idle state and the
    // thread reference is cleared.
    handler.post { isRecording.value = false; recordingThread.value = null }
}

/** A 16 kHz mono PCM16 WAV file. */
fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
    .putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000)
    .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

/** Plays 24 kHz mono PCM16. */
suspend fun playAudio(bytes: ByteArray) {
    // The static buffer is sized to the whole clip, so the track can play it in one write.
    val track = AudioTrack(AudioManager.STREAM_MUSIC, 24000, CHANNEL_OUT_MONO, ENCODING_PCM_16BIT, bytes.size, AudioTrack.MODE_STATIC)
    try {
        track.write(bytes, 0, bytes.size)
        track.play()
        // At 24000 samples per second and 2 bytes each, 48 bytes make one millisecond; 96000 bytes
        // wait 2000 ms.
        delay(bytes.size / 48L)
    } finally {
        // Releases the track even when the coroutine is cancelled during the wait.
        track.release()
    }
}
