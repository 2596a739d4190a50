/*
 * Robolectric tests that drive the keyboard's voice features end to end: each test starts the IME
 * service against an EditText and signs in through a MockWebServer that forwards every request to
 * the in-process stub. The keyboard is then driven by raw touches, semantics actions or key
 * events, and the test waits until the field or the on-screen text shows the outcome. setUp must
 * run first, every test calls start before touching the keyboard, and tearDown relies on the
 * service that start built. The server thread and the tests share words, reported, editGate and
 * editAsked; idle and pump advance the looper and the paused frame clock so the animated UI makes
 * progress.
 */
package com.sellatro.app.ime

import android.Manifest
import android.app.NotificationManager
import android.media.AudioRecord
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.MainActivity
import com.sellatro.app.resetComposeMainDispatcher
import com.sellatro.app.store.AccountInfo
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AppleAudioPrefs
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.TrainingConsent
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.voice.EndpointManager
import com.sellatro.app.voice.VoiceControllerTest
import com.sellatro.stub.StubServer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer

/**
 * Voice on the keyboard, from the IME service bound to an EditText, signed in to the in-process stub
 * (whose transcript is computed from the audio: Robolectric's AudioRecord fed two tone bursts).
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub computes every response; the MockWebServer in front of it lets the dispatcher
     * observe, delay or rewrite requests before and after the stub answers.
     */
    private val stub = StubServer()
    private val server = MockWebServer()
    /** What the user says, where a test needs words rather than the stub's description of the sound. */
    private var words: String? = null
    /** The last body sent to /v1/dictations/report. */
    @Volatile private var reported: JSONObject? = null
    /** Holds /v1/llm/edit until opened; [editAsked] says the request has arrived. */
    @Volatile private var editGate: CountDownLatch? = null
    /**
     * Written on the server thread and polled from the test thread, hence volatile.
     */
    @Volatile private var editAsked = false
    private lateinit var service: SellaTroService
    private lateinit var view: View
    private lateinit var field: EditText

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is cloned so that reading it here leaves the original buffer unread for
                // stub.dispatch below.
                if (request.requestUrl?.encodedPath == "/v1/dictations/report") reported = JSONObject(request.body.clone().readUtf8())
                // Blocks the server thread for up to 20 s until a test counts the gate down; with
                // no gate set, the request passes straight through.
                if (request.requestUrl?.encodedPath == "/v1/llm/edit") { editAsked = true; editGate?.await(20, TimeUnit.SECONDS) }
                val r = stub.dispatch(request)
                // With no words set, the stub's answer is returned unchanged.
                val say = words ?: return r
                // Only the ASR stream is rewritten, and it assumes the stub answered that path
                // with a WebSocket upgrade.
                return if (request.requestUrl?.encodedPath == "/v1/asr/stream") r.withWebSocketUpgrade(Say(r.webSocketListener!!, say)) else r
            }
        }
        server.start()
        // Points EndpointManager at the mock server before init reads it; trimEnd drops the
        // trailing slash that server.url("/") always has.
        System.setProperty(EndpointManager.BASES_PROPERTY, server.url("/").toString().trimEnd('/'))
        EndpointManager.init(app)
        // Signs in against the stub: it records the code it sent, and that code is used to verify
        // and obtain the token that is saved.
        AuthClient.sendCode(EMAIL)
        val login = AuthClient.verify(EMAIL, stub.codeSentTo(EMAIL)!!)
        AccountStore.save(app, AccountInfo(login.userId, "kb", login.email, login.accessToken))
        Entitlement.acceptLogin(app, login)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Gives the first dictation of every test a microphone that starts at the first burst.
        freshMic()
    }

    /** A microphone that hears the two bursts from its first read on. */
    private fun freshMic() {
        // A new ToneSource per call restarts the bursts, so a later dictation in the same test
        // hears the full sound again.
        val source = VoiceControllerTest.ToneSource()
        ShadowAudioRecord.setSourceProvider { _: AudioRecord -> source }
    }

    @After
    fun tearDown() {
        // Requires start to have run, since service is lateinit.
        service.onDestroy()
        // A failed shutdown must not hide the test's own result.
        runCatching { server.shutdown() }
        System.clearProperty(EndpointManager.BASES_PROPERTY)
    }

    private fun start(text: String = "") {
        resetComposeMainDispatcher()
        service = Robolectric.buildService(SellaTroService::class.java).create().get()
        // The input view is hosted in a real activity so it is attached, can be laid out, and
        // receives touches.
        view = service.onCreateInputView()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(view)
        field = EditText(activity).also { it.inputType = InputType.TYPE_CLASS_TEXT; it.setText(text); it.setSelection(text.length) }
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = "test.host"; fieldId = 7 }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        service.onStartInputView(info, false)
        // Touches and semantics lookups are only reliable once the pinyin engine is loaded and the
        // keyboard composable exists.
        waitFor { PinyinEngine.isLoaded() && node { it.tag == "pinyin-keyboard" } != null }
        // The voice overlays animate without end: frames come only as the clock advances.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun idle() {
        // Advances the looper 10 ms, which also lets the paused choreographer deliver frames, then
        // measures at 1080 px wide and up to 1400 px high so nodes get bounds before the remaining
        // tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] pass on both clocks: the microphone's (real) and the looper's (held times). */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Two deadlines are needed because the microphone reads in real time while the looper only
        // moves when idled.
        val held = SystemClock.uptimeMillis() + ms
        // The loop continues until both clocks have passed their end. Each pass advances the
        // looper by 10 ms and sleeps 10 ms of real time.
        while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < held) { idle(); Thread.sleep(10) }
    }

    private fun openVoicePanel() {
        // The tab reads raw touches: a finger, once the paused frames have laid it out.
        press { it.tag == "tab-voice" && it.boundsInRoot.width > 0f }.up()
        waitFor { node { it.tag == "voice-panel" } != null }
    }

    /** On the voice panel, a tap on the mic capsule starts a dictation, and a second tap 1.5 s later ends it. */
    private fun dictateWithTheMicCapsule() {
        openVoicePanel()
        // The capsule is tapped through its semantics click action, not a touch.
        val mic = node { it.tag == "mic-capsule" }!!.config[SemanticsActions.OnClick].action!!
        mic.invoke()
        // This hint is shown while recording, so the wait ensures the dictation has started before
        // the sound is pumped.
        waitFor { shows("再次点击已完成") }
        // Gives the microphone 1.5 s of real time to read the bursts.
        pump(1500)
        mic.invoke()
    }

    /** In a field holding 今天天气很好, the edit key is held while the user says 把天气改成心情. */
    private fun sayAnEditOfTheWeather() {
        // Set before start, so the ASR stream's transcript is replaced with this sentence.
        words = "把天气改成心情"
        start("今天天气很好")
        openVoicePanel()
        // The edit key is found by a content description containing 改字, and it stays held until
        // hold.up.
        val hold = press { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("改字") == true }
        waitFor { shows("再次点击已完成") }
        pump(1000)
        hold.up()
    }

    /**
     * Polls about every 10 ms, idling the UI each time, for up to 20 s. The final assert
     * re-evaluates the condition, so a late success still passes, and on failure it reports the
     * field and every node's text.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        // runCatching, because nodes() throws when the view does not yet hold a Compose root.
        assertTrue("timed out: field=" + field.text + " " + runCatching { nodes().mapNotNull { it.text() } }.getOrNull(), what())
    }

    private fun nodes(): List<SemanticsNode> {
        // Assumes the input view's first child is the Compose root. The unmerged tree keeps each
        // node's own tag and text visible.
        val root = (view as android.view.ViewGroup).getChildAt(0) as ViewRootForTest
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private val SemanticsNode.tag get() = config.getOrNull(SemanticsProperties.TestTag)
    /**
     * Joins all text entries of a node, so a node with several texts must match as a whole in
     * shows.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
    private fun node(match: (SemanticsNode) -> Boolean) = nodes().firstOrNull(match)
    private fun shows(text: String) = node { it.text() == text } != null

    /** A finger on the screen: down at [at], then moved by (dx, dy) dp, then lifted by [up]. */
    private inner class Finger(private val at: Offset) {
        /**
         * Every event of one gesture shares this down time, as MotionEvent expects.
         */
        private val down = SystemClock.uptimeMillis()
        /**
         * Constructing a Finger already presses the screen.
         */
        init { send(MotionEvent.ACTION_DOWN, 0f, 0f) }
        fun send(action: Int, dx: Float, dy: Float) {
            val d = app.resources.displayMetrics.density
            // Offsets are given in dp and scaled by density; for example, at density 2 a dx of -60
            // moves the touch 120 px left.
            val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x + dx * d, at.y + dy * d, 0)
            // The event is recycled after dispatch, and idling afterwards lets the UI react before
            // the next step.
            view.dispatchTouchEvent(e); e.recycle(); idle()
        }
        fun up() = send(MotionEvent.ACTION_UP, 0f, 0f)
    }

    private fun press(match: (SemanticsNode) -> Boolean): Finger {
        waitFor { node(match) != null }
        // Bounds in root serve as view coordinates because the input view is laid out at (0, 0).
        return Finger(node(match)!!.boundsInRoot.center)
    }

    /**
     * The whole field must be exactly one transcript, so any leftover text fails the match.
     */
    private fun spokenCommitted() = SPOKEN.matches(field.text.toString())

    @Test
    fun spaceHoldDictatesCancelsOnALeftSlideAndTranslatesOnARightSlide() {
        // Written before start so the service reads these settings when it is created.
        app.getSharedPreferences("voiceflow_prefs", 0).edit().putString("session.mode", "notification").putBoolean("session.enabled", true).commit()
        start()
        val hold = press { it.tag == "key-space" }
        waitFor { shows("松手上屏 · 上滑取消/翻译") }
        pump(1500)
        hold.up()
        waitFor { spokenCommitted() }
        // A countdown mode left in storage brings back no standby notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.size)

        val before = field.text.toString()
        // The space-hold overlay must be gone before the next hold, or that press would land on
        // the overlay.
        waitFor { node { it.tag == "space-hold" } == null }
        val cancel = press { it.tag == "key-space" }
        waitFor { shows("松手上屏 · 上滑取消/翻译") }
        // Moving up and to the left by 60 dp each switches the hint to cancel.
        cancel.send(MotionEvent.ACTION_MOVE, -60f, -60f)
        waitFor { shows("松手取消") }
        cancel.send(MotionEvent.ACTION_UP, -60f, -60f)
        waitFor { shows("已取消") }
        pump(1500)
        assertEquals(before, field.text.toString())

        // A touch dismisses the note; then a hold slid up and right is translated.
        press { it.tag == "space-hold" }.up()
        // The next dictation needs the bursts from their start again.
        freshMic()
        waitFor { node { it.tag == "space-hold" } == null }
        val translate = press { it.tag == "key-space" }
        waitFor { shows("松手上屏 · 上滑取消/翻译") }
        // Moving up and to the right selects translation instead.
        translate.send(MotionEvent.ACTION_MOVE, 60f, -60f)
        waitFor { shows("松手翻译") }
        pump(1500)
        translate.send(MotionEvent.ACTION_UP, 60f, -60f)
        // Only the appended part is checked. It must be "[英语] " followed by the transcript pattern
        // without its final 。.
        waitFor { Regex("\\[英语] " + SPOKEN.pattern.removeSuffix("。")).matches(field.text.removePrefix(before)) }
    }

    @Test
    fun theHardwareHotkeyStartsAndEndsDictation() {
        HardVoiceHotkeyPref.set(app, HardVoiceHotkeyPref.Hotkey(KeyEvent.KEYCODE_F1, false, false, false, false))
        start()
        // A press and a release count as one stroke: the first stroke starts dictation and the
        // second, 2 s later, ends it.
        fun hotkey() {
            service.onKeyDown(KeyEvent.KEYCODE_F1, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
            service.onKeyUp(KeyEvent.KEYCODE_F1, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1))
        }
        hotkey()
        pump(2000)
        hotkey()
        waitFor { spokenCommitted() }
    }

    @Test
    fun theVoiceEditKeyRewritesTheParagraphAsSpoken() {
        sayAnEditOfTheWeather()
        waitFor { field.text.toString() == "今天心情很好" }
    }

    @Test
    fun aVoiceEditChangesNothingWhenTheFieldChangedWhileItWasAsked() {
        // The gate is installed before dictating, so the edit request is held on arrival.
        val gate = CountDownLatch(1).also { editGate = it }
        sayAnEditOfTheWeather()
        waitFor { editAsked }
        // The field changes while the request is held, and only then is the server released.
        field.append("！")
        gate.countDown()
        waitFor { shows("输入框内容已变动，未作修改") }
        // The edit is discarded and the appended character survives.
        assertEquals("今天天气很好！", field.text.toString())
    }

    @Test
    fun theMicCapsuleTapDictatesAndASecondTapCommits() {
        start("今天心情很好")
        dictateWithTheMicCapsule()
        // The transcript must follow the existing text with nothing in between.
        waitFor { field.text.startsWith("今天心情很好") && SPOKEN.matches(field.text.removePrefix("今天心情很好")) }
    }

    @Test
    fun aDictationsRecordAndReportHoldTheTextTheRuleCommittedAndItsRawRecognition() {
        // Recognition yields 分贝 while the rule commits dB, so the assertions below show the rule
        // applied after recognition.
        DictionaryStore.addRule(app, "分贝", "dB")
        // Both consents are set before start.
        PrivacyPolicyConsent.markAccepted(app)
        TrainingConsent.setEnabled(app, true)
        start()
        dictateWithTheMicCapsule()
        waitFor { field.text.contains("dB") && reported != null }
        val record = DictationRecordStore.all(app).first()
        assertEquals(field.text.toString(), record.outputText)
        // The raw recognition keeps 分贝, unlike the committed output.
        assertTrue(record.recognizedText, record.recognizedText.endsWith("分贝"))
        assertEquals(field.text.toString(), reported!!.optString("outputText"))
    }

    @Test
    fun spaceHoldIsRefusedOnceTheWeeksQuotaIsUsedUp() {
        // Records usage equal to the free plan's weekly character limit.
        UsageStats.record(app, 60.0, UsageStats.weeklyCharLimit("free"))
        start()
        val hold = press { it.tag == "key-space" }
        pump(600)
        // After 600 ms of holding, no voice overlay appeared.
        assertTrue(node { it.tag == "space-hold" } == null)
        hold.up()
        // The press stays an ordinary space.
        waitFor { field.text.toString() == " " }
    }

    @Test
    fun theVoicePagesAtOpensTheSymbolPanelWhosePickInsertsAndClosesIt() {
        start("好")
        openVoicePanel()
        node { it.tag == "voice-at" }!!.config[SemanticsActions.OnClick].action!!.invoke()
        // 换行 appearing shows the symbol panel is open.
        waitFor { shows("换行") }
        var stop = node { it.text() == "。" }!!
        // The text node itself has no click action, so the walk climbs to the nearest clickable
        // ancestor.
        while (stop.config.getOrNull(SemanticsActions.OnClick) == null) stop = stop.parent!!
        stop.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { field.text.toString() == "好。" && node { it.tag == "voice-symbols" } == null }
    }

    @Test
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun aMicTapWithoutTheMicrophoneOpensThePermissionsPageWhoseGrantGoesBackUnlessTurnedOff() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        PrivacyPolicyConsent.markAccepted(app)
        OnboardingPref.setDone(app, true)
        start()
        openVoicePanel()
        node { it.tag == "mic-capsule" }!!.config[SemanticsActions.OnClick].action!!.invoke()
        // Without the microphone permission, the tap starts MainActivity routed to the permissions
        // page instead of recording.
        val intent = shadowOf(service).nextStartedActivity
        assertEquals(AppRoute.Permissions.path, intent.getStringExtra(MainActivity.EXTRA_ROUTE))
        /** The app opened by that intent; the 权限 page's 麦克风 row granted. Whether the app then closed. */
        fun grantThere(): Boolean {
            // Denied again on each call, so the page starts with the microphone not granted.
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
            val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            fun appNodes(): List<SemanticsNode> {
                fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
                // The Compose root sits two levels below the content view. The safe cast yields
                // null before composition, and the result is then an empty list.
                val root = (a.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as? ViewRootForTest
                return root?.also { it.measureAndLayoutForTest() }?.let { walk(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
            }
            waitFor { appNodes().any { it.text() == "去授权" } }
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // The last node with this text is the row, and its clickable ancestor receives the
            // tap.
            var row = appNodes().last { it.text() == "麦克风" }
            while (row.config.getOrNull(SemanticsActions.OnClick) == null) row = row.parent!!
            row.config[SemanticsActions.OnClick].action!!.invoke()
            waitFor { appNodes().any { it.text() == "已授权" } }
            // isFinishing is read before the activity is torn down. By default the grant finishes
            // the activity; after setReturnToHost(false) it stays open.
            return a.get().isFinishing.also { a.pause().stop().destroy(); idle() }
        }
        assertTrue(grantThere())
        AppleAudioPrefs.setReturnToHost(app, false)
        assertFalse(grantThere())
    }

    /** The stub's stream with its transcript replaced by [words]. */
    private class Say(private val to: WebSocketListener, private val words: String) : WebSocketListener() {
        /**
         * Delegates everything to the real socket and rewrites only outgoing JSON text frames that
         * carry a "text" key, replacing that value with words.
         */
        private fun wrap(ws: WebSocket) = object : WebSocket by ws {
            override fun send(text: String) = ws.send(JSONObject(text).apply { if (has("text")) put("text", words) }.toString())
        }
        /**
         * Each callback passes the wrapped socket on, so the stub's replies go through the
         * rewrite.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) = to.onOpen(wrap(webSocket), response)
        override fun onMessage(webSocket: WebSocket, text: String) = to.onMessage(wrap(webSocket), text)
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = to.onMessage(wrap(webSocket), bytes)
    }

    private companion object {
        const val EMAIL = "kb@example.com"
        /** The stub's polished transcript of the two bursts. */
        val SPOKEN = Regex("语音\\d+\\.\\d秒，2段，音量-12分贝。")
    }
}
