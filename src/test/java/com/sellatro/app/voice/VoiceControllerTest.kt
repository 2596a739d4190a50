package com.sellatro.app.voice

import android.Manifest
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.sellatro.app.store.AccountInfo
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.TrainingConsent
import com.sellatro.stub.StubServer
import com.sellatro.app.voice.offline.OfflineVoiceModel
import com.sellatro.app.voice.offline.OfflineVoiceRecognizer
import com.sellatro.app.voice.offline.OfflineVoiceStore
import java.io.RandomAccessFile
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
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
 * Dictation through VoiceController as the IME creates it, signed in to the in-process stub server
 * (whose transcript is computed from the audio it receives). The microphone is Robolectric's
 * AudioRecord fed, in real time, two tone bursts (0-0.25 s and 0.6-1 s) and then silence.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stub = StubServer()
    private val server = MockWebServer()
    private var token = ""
    /**
     * Behaviour of the n-th websocket (0-based): "ok", "cut" (dropped after 0.3 s of audio), "refuse",
     * "late" (refused once [lateRefusals] is opened).
     */
    private var streamMode: (Int) -> String = { "ok" }
    private val streams = AtomicInteger()
    private val lateRefusals = CountDownLatch(1)
    private val refused = CountDownLatch(1)
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var voice: VoiceController

    @Before
    fun setUp() {
        server.dispatcher = Front()
        server.start()
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty(EndpointManager.BASES_PROPERTY, "$base,$base")
        EndpointManager.init(app)
        AuthClient.sendCode(EMAIL)
        val login = AuthClient.verify(EMAIL, stub.codeSentTo(EMAIL)!!)
        AccountStore.save(app, AccountInfo(login.userId, "voice", login.email, login.accessToken))
        token = AccountStore.token(app)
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
    fun dictationCommitsThePolishedTranscriptAndWritesOneRecordThatIsReported() {
        PrivacyPolicyConsent.markAccepted(app)
        TrainingConsent.setEnabled(app, true)
        dictate()
        waitFor { events.isNotEmpty() && voice.currentState() == VState.IDLE }
        assertEquals(1, events.size)
        assertTrue(events[0], SPOKEN.matches(events[0].removePrefix("commit:").removeSuffix("。")) && events[0].endsWith("。"))
        val record = DictationRecordStore.all(app).single()
        assertEquals("stub", record.polishProvider)
        waitFor { synchronized(stub) { record.id in stub.account(EMAIL)!!.reports } }
    }

    @Test
    fun aStreamCutWhileRecordingIsRescuedByReplayingTheWholeSentence() {
        streamMode = { if (it == 0) "cut" else "ok" }
        dictate()
        waitFor { events.any { it.startsWith("commit:") } }
        assertEquals(listOf("rescue:true", "rescue:false"), events.take(2))
        // The second stream heard the sentence from its start: both bursts, not only the second.
        assertTrue(events[2], SPOKEN.matches(events[2].removePrefix("commit:").removeSuffix("。")))
        assertEquals(2, streams.get())
    }

    @Test
    fun quotaExceededStopsTheSessionWithoutRescue() {
        stub.addSec(stub.account(EMAIL)!!, StubServer.FREE_DAILY_SEC)
        voice.start(token)
        waitFor { events.isNotEmpty() }
        pump(800)
        assertEquals(listOf("error:QUOTA_EXCEEDED"), events)
        assertEquals(1, streams.get())
        assertEquals(VState.IDLE, voice.currentState())
    }

    @Test
    fun withoutTheMicPermissionStartReportsItAndStaysIdle() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        voice.start(token)
        waitFor { events.isNotEmpty() }
        pump(300)
        assertEquals(listOf("error:NO_PERMISSION"), events)
        assertEquals(VState.IDLE, voice.currentState())
    }

    @Test
    fun anUnrescuedSentenceIsStashedAndRecognisedAtTheNextStart() {
        streamMode = { if (it == 0) "cut" else "refuse" }
        dictate()
        waitFor { "stashed" in events }
        streamMode = { "ok" }
        voice.start(token)
        waitFor { events.any { it.startsWith("late:") } }
        voice.cancel()
        assertTrue(events.toString(), events.any { it.startsWith("late:") && SPOKEN.matches(it.removePrefix("late:")) })
    }

    @Test
    fun anUnrescuedSentenceFallsBackToTheReadyOfflineModel() {
        // Online, so the cloud stream is tried first.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        readyModel()
        streamMode = { if (it == 0) "cut" else "late" }
        dictate()
        // The reconnect's refusal reaches the client after the release, while the mic stops (the
        // main looper runs nothing until waitFor).
        lateRefusals.countDown()
        assertTrue("no reconnect was waiting", refused.await(10, TimeUnit.SECONDS))
        Thread.sleep(300)
        waitFor { voice.currentState() == VState.IDLE }
        pump(500)
        assertEquals(events.toString(), 1, events.count { it.startsWith("commit:语音") })
        assertTrue(events.toString(), events.none { it == "stashed" || it.startsWith("error:") })
    }

    @Test
    fun offlineModeDictatesOnTheLocalModelAndKeepsTheRecordLocal() {
        readyModel()
        OfflineVoiceStore.get(app).setEnabled(true)
        DictionaryStore.addRule(app, "分贝", "dB")
        dictate()
        waitFor { events.isNotEmpty() && voice.currentState() == VState.IDLE }
        // The replacement rule applies to the local recognition, committed and recorded.
        assertTrue(events.toString(), events.single().startsWith("commit:语音") && events.single().endsWith("dB"))
        assertEquals(0, streams.get())
        assertTrue(DictationRecordStore.all(app).single().outputText.endsWith("dB"))
    }

    @Test
    fun anEditTaskHandsTheSpokenInstructionOverInsteadOfCommitting() {
        voice.setTask("edit")
        dictate()
        waitFor { events.isNotEmpty() }
        assertEquals(1, events.size)
        assertTrue(events[0], SPOKEN.matches(events[0].removePrefix("edit:")))
    }

    private companion object {
        const val EMAIL = "voice@example.com"
        /** What the stub hears in the two bursts. */
        val SPOKEN = Regex("语音\\d+\\.\\d秒，2段，音量-12分贝")
    }

    /** Model files of the exact sizes (sparse), which is what "ready" checks. */
    private fun readyModel() {
        val dir = OfflineVoiceModel.directory(app).apply { mkdirs() }
        OfflineVoiceModel.files.forEach { RandomAccessFile(java.io.File(dir, it.name), "rw").use { f -> f.setLength(it.bytes) } }
    }

    private fun dictate() {
        voice.start(token)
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
    internal class ToneSource : ShadowAudioRecord.AudioRecordSource {
        private var began = 0L
        private var delivered = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (began == 0L) began = System.currentTimeMillis()
            val due = (System.currentTimeMillis() - began) * 32 - delivered
            val n = minOf(sizeInBytes.toLong(), due).toInt() and 1.inv()
            for (i in 0 until n / 2) {
                val sample = (delivered / 2 + i)
                val voiced = sample < 4_000 || sample in 9_600 until 16_000
                val v = if (!voiced) 0 else if ((sample / 20) % 2 == 0L) 8000 else -8000
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            delivered += n
            return n
        }
    }

    /** The stub server behind a front that can cut or refuse the n-th stream. */
    private inner class Front : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val response = stub.dispatch(request)
            if (request.requestUrl?.encodedPath != "/v1/asr/stream") return response
            return when (streamMode(streams.getAndIncrement())) {
                "refuse" -> MockResponse().setResponseCode(503)
                "late" -> MockResponse().setResponseCode(503).also { lateRefusals.await(10, TimeUnit.SECONDS); refused.countDown() }
                "cut" -> response.withWebSocketUpgrade(Cut(response.webSocketListener!!))
                else -> response
            }
        }
    }

    /** Passes the stream on to the stub until 0.3 s of audio arrived, then drops the connection. */
    private class Cut(private val to: WebSocketListener) : WebSocketListener() {
        private var bytes = 0

        override fun onMessage(webSocket: WebSocket, text: String) = to.onMessage(webSocket, text)

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            this.bytes += bytes.size
            if (this.bytes >= 9600) webSocket.close(1011, "cut") else to.onMessage(webSocket, bytes)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = to.onFailure(webSocket, t, response)
    }
}
