/*
 * Runnable that captures the recorder, read buffer, output stream, handler, count, timestamp and
 * the dialog's state holders when it is constructed. Its run method forwards every captured value,
 * in declaration order, to runRecordingLoop, so the loop executes on whichever thread runs this
 * object.
 */
package com.zenlelin.ui.screens

import android.media.AudioRecord
import android.net.Uri
import android.os.Handler
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream

class VoiceManageScreenLambda7(
    val record: AudioRecord,
    val buffer: ByteArray,
    val stream: ByteArrayOutputStream,
    val handler: Handler,
    val count: Int,
    val recording: MutableState<Boolean>,
    val timestamp: Long,
    val recordedSeconds: MutableLongState,
    val isRecording: MutableState<Boolean>,
    val recordingThread: MutableState<Thread?>,
    val audioUri: MutableState<Uri?>,
    val error: MutableState<String?>,
) : Runnable {
    override fun run() {
        runRecordingLoop(
            record,
            buffer,
            stream,
            handler,
            count,
            recording,
            timestamp,
            recordedSeconds,
            isRecording,
            recordingThread,
            audioUri,
            error
        )
    }
}
