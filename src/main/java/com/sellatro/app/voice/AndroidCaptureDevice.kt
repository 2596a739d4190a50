/*
 * Wraps an AudioRecord that captures 16-bit mono PCM at AudioCapturer.SAMPLE_RATE behind the
 * CaptureDevice interface. The constructor builds and validates the recorder. start() picks an
 * input: a Bluetooth SCO or BLE headset when the preference and permission allow, otherwise the
 * built-in mic. It may also switch the system's communication routing, registers a silencing
 * watcher and begins recording. read() polls without blocking, and close() releases the recorder
 * and undoes only the routing changes that the flags record.
 */
package com.sellatro.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.sellatro.app.store.AppleAudioPrefs

internal class AndroidCaptureDevice(private val ctx: Context, source: Int) : CaptureDevice {
    private val manager = ctx.getSystemService(AudioManager::class.java)
    private val record: AudioRecord
    private var previousMode = manager.mode
    private var previousDevice: AudioDeviceInfo? = null
    private var communicationChanged = false
    private var sco = false
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    @Volatile private var silenced = false
    /**
     * Starts at Int.MIN_VALUE so the first read always logs the route, since any device id or the
     * -1 fallback differs from it.
     */
    private var routeId = Int.MIN_VALUE

    init {
        val min = AudioRecord.getMinBufferSize(AudioCapturer.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(min > 0) { "BAD_BUFFER" }
        // The buffer is twice the platform minimum but never below 6400 bytes; a minimum of 1280
        // gives 6400, and a minimum of 4000 gives 8000.
        val rec = AudioRecord(
            source,
            AudioCapturer.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min * 2, 6400),
        )
        // An uninitialized recorder still holds native resources, so it is released before the
        // constructor throws.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("INIT_FAIL")
        }
        record = rec
    }

    override fun start() {
        if (!AppleAudioPrefs.preserveOutput(ctx)) CaptureFocusService.start(ctx)
        // Bluetooth capture needs the preference on and, from API 31, the BLUETOOTH_CONNECT
        // runtime permission; older versions skip that check.
        val bluetoothMic = AppleAudioPrefs.bluetoothMic(ctx) && (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
        val types = if (bluetoothMic) setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET) else setOf(AudioDeviceInfo.TYPE_BUILTIN_MIC)
        // The first input of a wanted type wins; null leaves routing untouched and the recorder on
        // its default device.
        val preferred = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.type in types }
        if (bluetoothMic && preferred != null) {
            // The mode is snapshotted here so close() can restore it after the legacy SCO path
            // changes it.
            previousMode = manager.mode
            if (Build.VERSION.SDK_INT >= 31) {
                previousDevice = manager.communicationDevice
                // communicationChanged holds whether setCommunicationDevice succeeded, so close()
                // only reverts a change that took effect.
                manager.availableCommunicationDevices.firstOrNull { it.type in types }?.let { communicationChanged = manager.setCommunicationDevice(it) }
            } else {
                // Below API 31 the SCO link is opened through the deprecated mode and SCO calls,
                // and sco tells close() to tear it down.
                @Suppress("DEPRECATION")
                run {
                    manager.mode = AudioManager.MODE_IN_COMMUNICATION
                    manager.startBluetoothSco()
                    manager.isBluetoothScoOn = true
                    sco = true
                }
            }
        }
        preferred?.let(record::setPreferredDevice)
        if (Build.VERSION.SDK_INT >= 29) {
            // The callback sees configurations for every recording on the device, so this session
            // id picks out this recorder's entry.
            val sessionId = record.audioSessionId
            // Tracks whether the system has silenced this recording session
            val callback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>?) {
                    // The flag becomes true only when this session reports isClientSilenced; a
                    // null list or a missing entry resets it to false.
                    silenced = configs?.firstOrNull { it.clientAudioSessionId == sessionId }?.isClientSilenced == true
                }
            }
            // The executor runs the callback directly on the delivering thread, which is why
            // silenced is volatile for read().
            record.registerAudioRecordingCallback({ it.run() }, callback)
            recordingCallback = callback
        }
        record.startRecording()
    }

    override fun recording() = record.recordingState == AudioRecord.RECORDSTATE_RECORDING
    override fun read(buffer: ByteArray): Int {
        // While the system keeps the session silenced, every read fails until the callback clears
        // the flag.
        if (silenced) throw CaptureDeviceFailure("MIC_SYSTEM_SILENCED")
        val route = record.routedDevice
        if (route?.id != routeId) {
            routeId = route?.id ?: -1
            Log.i("AudioCapturer", "actualRoute id=$routeId type=${route?.type ?: -1}")
        }
        // In non-blocking mode this returns what is available now, possibly 0, or a negative
        // AudioRecord error code.
        return record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
    }
    override fun stop() {
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            record.stop()
        }
    }
    override fun close() {
        // runCatching keeps a failed unregister from skipping the release and the routing cleanup
        // that follow.
        if (Build.VERSION.SDK_INT >= 29) recordingCallback?.let { runCatching { record.unregisterAudioRecordingCallback(it) } }
        record.release()
        CaptureFocusService.stop(ctx)
        // Each restore step is wrapped on its own, so a failure in one still lets the other run.
        runCatching {
            // Puts back the earlier communication device, or clears the override when none was
            // recorded.
            if (Build.VERSION.SDK_INT >= 31 && communicationChanged) previousDevice?.let(manager::setCommunicationDevice) ?: manager.clearCommunicationDevice()
        }
        runCatching {
            if (sco) {
                @Suppress("DEPRECATION")
                manager.stopBluetoothSco()
                manager.isBluetoothScoOn = false
                manager.mode = previousMode
            }
        }
    }
}
