package com.sellatro.app.voice

import android.Manifest
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.voice.offline.OfflineVoiceModel
import com.sellatro.app.voice.offline.OfflineVoiceRecognizer
import com.sellatro.app.voice.offline.OfflineVoiceStore
import java.io.RandomAccessFile
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Dictation through VoiceController as the IME creates it: the microphone is Robolectric's
 * AudioRecord fed a 1 s tone then silence in real time, and the websocket/HTTP peer is an in-process
 * server whose transcript is computed from the audio it receives ("你好" per voiced half second).
 */
@RunWith(RobolectricTestRunner::class)
class VoiceControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /** Behaviour of the n-th websocket (0-based): "ok", "cut" (close after 0.3 s of audio), "quota", "refuse". */
    private var streamMode: (Int) -> String = { "ok" }
    private val streams = AtomicInteger()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var voice: VoiceController

    @Before
    fun setUp() {
        server.dispatcher = Peer()
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty(EndpointManager.BASES_PROPERTY, "$base,$base")
        EndpointManager.init(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The offline singletons and model files outlive a test.
        for (c in listOf(OfflineVoiceStore::class.java, OfflineVoiceRecognizer::class.java)) {
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        OfflineVoiceModel.directory(app).deleteRecursively()
        val source = ToneSource()
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> source }
        voice = VoiceController(app)
        voice.onCommit = { events += "commit:$it" }
        voice.onError = { code, _ -> events += "error:$code" }
        voice.onRescueState = { rescuing, _ -> events += "rescue:$rescuing" }
        voice.onLateRecoveryStashed = { events += "stashed" }
        voice.onLateRecovery = { events += "late:$it" }
        voice.onEditInstruction = { events += "edit:$it" }
    }

    @After
    fun tearDown() {
        voice.release()
        runCatching { server.shutdown() }
        System.clearProperty(EndpointManager.BASES_PROPERTY)
    }

    @Test
    fun dictationCommitsThePolishedTranscriptAndWritesOneRecord() {
        dictate()
        waitFor { events.isNotEmpty() && voice.currentState() == VState.IDLE }
        assertEquals(listOf("commit:你好你好。"), events)
        assertEquals(1, DictationRecordStore.all(app).size)
        assertEquals(VState.IDLE, voice.currentState())
    }

    @Test
    fun aStreamCutWhileRecordingIsRescuedByReplayingTheWholeSentence() {
        streamMode = { if (it == 0) "cut" else "ok" }
        dictate()
        waitFor { events.any { it.startsWith("commit:") } }
        // The second stream heard the sentence from its start, so the transcript is whole.
        assertEquals(listOf("rescue:true", "rescue:false", "commit:你好你好。"), events)
        assertEquals(2, streams.get())
    }

    @Test
    fun quotaExceededStopsTheSessionWithoutRescue() {
        streamMode = { "quota" }
        voice.start("token")
        waitFor { events.isNotEmpty() }
        pump(800)
        assertEquals(listOf("error:QUOTA_EXCEEDED"), events)
        assertEquals(1, streams.get())
        assertEquals(VState.IDLE, voice.currentState())
    }

    @Test
    fun anUnrescuedSentenceIsStashedAndRecognisedAtTheNextStart() {
        streamMode = { if (it == 0) "cut" else "refuse" }
        dictate()
        waitFor { "stashed" in events }
        voice.start("token")
        waitFor { events.any { it.startsWith("late:") } }
        voice.cancel()
        assertEquals("late:你好你好", events.last())
    }

    @Test
    fun anUnrescuedSentenceFallsBackToTheReadyOfflineModel() {
        // Online, so the cloud stream is tried first.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val dir = OfflineVoiceModel.directory(app).apply { mkdirs() }
        OfflineVoiceModel.files.forEach { RandomAccessFile(java.io.File(dir, it.name), "rw").use { f -> f.setLength(it.bytes) } }
        streamMode = { if (it == 0) "cut" else "refuse" }
        dictate()
        waitFor { events.any { it.startsWith("commit:") || it.startsWith("error:") || it == "stashed" } }
        assertTrue(events.toString(), events.last().startsWith("commit:") && events.last().length > "commit:".length)
    }

    @Test
    fun anEditTaskHandsTheSpokenInstructionOverInsteadOfCommitting() {
        voice.setTask("edit")
        dictate()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("edit:你好你好"), events)
    }

    private fun dictate() {
        voice.start("token")
        waitFor { voice.currentState() == VState.RECORDING }
        pump(1500)
        voice.finishRecording()
    }

    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out; events=$events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** 16 kHz PCM16LE in real time: a loud 1 s square wave, then silence. */
    private class ToneSource : ShadowAudioRecord.AudioRecordSource {
        private var began = 0L
        private var delivered = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (began == 0L) began = System.currentTimeMillis()
            val due = (System.currentTimeMillis() - began) * 32 - delivered
            val n = minOf(sizeInBytes.toLong(), due).toInt() and 1.inv()
            for (i in 0 until n / 2) {
                val sample = (delivered / 2 + i)
                val v = if (sample < 16_000 && (sample / 20) % 2 == 0L) 8000 else if (sample < 16_000) -8000 else 0
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            delivered += n
            return n
        }
    }

    private inner class Peer : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
            "/v1/asr/stream" -> when (val mode = streamMode(streams.getAndIncrement())) {
                "refuse" -> MockResponse().setResponseCode(503)
                else -> MockResponse().withWebSocketUpgrade(AsrStream(mode))
            }
            "/v1/refine" -> {
                val raw = JSONObject(request.body.readUtf8()).getString("rawText")
                MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                    "data: {\"choices\":[{\"delta\":{\"content\":\"$raw\"}}]}\n\n" +
                        "data: {\"finalText\":\"$raw。\",\"provider\":\"peer\"}\n\ndata: [DONE]\n\n",
                )
            }
            "/v1/asr/recognize" -> {
                val pcm = Base64.getDecoder().decode(JSONObject(request.body.readUtf8()).getString("audioB64"))
                MockResponse().setBody(JSONObject().put("text", transcript(pcm)).put("provider", "peer").toString())
            }
            else -> MockResponse().setBody("{}")
        }
    }

    private inner class AsrStream(private val mode: String) : WebSocketListener() {
        private val audio = java.io.ByteArrayOutputStream()

        override fun onMessage(webSocket: WebSocket, text: String) {
            when (JSONObject(text).optString("action")) {
                "start" -> if (mode == "quota") {
                    webSocket.send("{\"event\":\"error\",\"code\":\"QUOTA_EXCEEDED\",\"message\":\"\"}")
                } else webSocket.send("{\"event\":\"started\",\"audioFormat\":\"pcm16\"}")
                "finish" -> {
                    webSocket.send(JSONObject().put("event", "final").put("text", transcript(audio.toByteArray())).toString())
                    webSocket.send("{\"event\":\"finished\"}")
                    webSocket.close(1000, null)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audio.write(bytes.toByteArray())
            if (mode == "cut" && audio.size() >= 9600) webSocket.close(1011, "cut")
            else webSocket.send(JSONObject().put("event", "partial").put("text", transcript(audio.toByteArray())).toString())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }

    /** "你好" for each voiced half second of PCM16LE. */
    private fun transcript(pcm: ByteArray): String {
        var voiced = 0
        for (i in 0 until pcm.size / 2) {
            val v = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            if (kotlin.math.abs(v) > 1000) voiced++
        }
        return "你好".repeat(voiced / 8000)
    }
}
