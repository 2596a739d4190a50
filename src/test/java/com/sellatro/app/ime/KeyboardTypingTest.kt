package com.sellatro.app.ime

import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sellatro.app.ime.panel.EnglishCorrector
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.store.KeyBubblePref
import com.sellatro.app.store.NegativeFeedbackStore
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.SwipeTypingPref
import com.sellatro.stub.StubStatic
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The IME service from the manifest: its input view composed in a window and bound to an EditText's
 * InputConnection; keys tapped on the panel, candidates picked, text committed into the field.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    private lateinit var service: SellaTroService
    private lateinit var view: View
    private lateinit var field: EditText

    private fun start(layout: String, inputType: Int = InputType.TYPE_CLASS_TEXT) {
        service = Robolectric.buildService(SellaTroService::class.java).create().get()
        PinyinLayoutPref.set(service, layout)
        view = service.onCreateInputView()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(view)
        field = EditText(activity).also { it.inputType = inputType }
        val info = EditorInfo().apply { this.inputType = inputType; packageName = "test.host"; fieldId = 7 }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        service.onStartInputView(info, false)
        waitFor { PinyinEngine.isLoaded() && node("pinyin-keyboard") != null }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        // Measures and lays the input view out as a phone's IME window would, so lazily measured
        // content (candidate row, grids) is composed; requested, so the pass also runs where Compose
        // only invalidated (it lays out in a draw, which never comes here).
        view.requestLayout()
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) { idle(); Thread.sleep(15) }
        assertTrue("timed out: " + runCatching { nodes().map { (it.config.getOrNull(SemanticsProperties.TestTag) ?: "") + "=" + it.config.getOrNull(SemanticsProperties.Text) } }.getOrNull(), what())
    }

    private fun nodes(): List<SemanticsNode> {
        val root = (view as android.view.ViewGroup).getChildAt(0) as ViewRootForTest
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun node(tag: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    private fun textOf(tag: String) = node(tag)?.let { n ->
        (listOf(n) + n.children).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString("") { it.text }
    }

    /** A click through the key's semantics action, as accessibility taps it. */
    private fun tap(tag: String) {
        idle()
        val all = nodes()
        val n = all.firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("no $tag in " + all.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) })
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** A finger down and up at the key's centre, for keys that read raw pointer input. */
    private fun touch(tag: String) {
        idle()
        val b = node(tag)!!.boundsInRoot
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEachIndexed { i, a ->
            val e = MotionEvent.obtain(t, t + i * 40L, a, b.center.x, b.center.y, 0)
            view.dispatchTouchEvent(e); e.recycle(); idle()
        }
    }

    /** A finger drawn through the keys' centres, as in swipe typing. */
    private fun swipe(tags: List<String>) {
        idle()
        val pts = tags.map { node(it)!!.boundsInRoot.center }
        val t = SystemClock.uptimeMillis()
        var i = 0
        fun send(a: Int, x: Float, y: Float) {
            val e = MotionEvent.obtain(t, t + 16L * i++, a, x, y, 0); view.dispatchTouchEvent(e); e.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        send(MotionEvent.ACTION_DOWN, pts[0].x, pts[0].y)
        pts.zipWithNext().forEach { (a, b) -> for (k in 1..6) send(MotionEvent.ACTION_MOVE, a.x + (b.x - a.x) * k / 6, a.y + (b.y - a.y) * k / 6) }
        send(MotionEvent.ACTION_UP, pts.last().x, pts.last().y)
        idle()
    }

    /** A finger put down on the key; each call then moves it to (dx, dy) dp from there, or lifts it there. */
    private fun press(tag: String): (Int, Float, Float) -> Unit {
        idle()
        val at = node(tag)!!.boundsInRoot.center
        val d = service.resources.displayMetrics.density
        val t = SystemClock.uptimeMillis()
        val send = { a: Int, dx: Float, dy: Float ->
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), a, at.x + dx * d, at.y + dy * d, 0)
            view.dispatchTouchEvent(e); e.recycle(); idle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, 0f)
        return send
    }

    private fun candidatesReady(first: String? = null) = waitFor {
        val c = textOf("cand-0"); c != null && c.isNotEmpty() && (first == null || c == first)
    }

    private fun text() = field.text.toString()

    private fun spelled() = textOf("pinyin-preview")?.filter { it.isLetter() }

    @Test
    fun pinyinLayoutsCommitChinese() {
        start("26")
        "nihao".forEach { tap("key-$it") }
        candidatesReady("你好")
        assertEquals("ni'hao", textOf("pinyin-preview"))
        tap("cand-0")
        assertEquals("你好", text())

        // T9: 64426 on the digit keys, then space takes the first candidate.
        PinyinLayoutPref.set(service, "9")
        waitFor { node("apple-t9-digit-6") != null }
        "64426".forEach { touch("apple-t9-digit-$it") }
        // The spelling shows once the whole code is decoded; the candidates come with it.
        waitFor { spelled() == "nihao" }
        candidatesReady()
        val t9 = textOf("cand-0")!!
        tap("key-space")
        assertEquals("你好$t9", text())

        // 14-key: n,i,h,a,o sit on the keys M,D,H,F,E.
        PinyinLayoutPref.set(service, "14")
        waitFor { node("picture-dual14-key-M") != null }
        "MDHFE".forEach { touch("picture-dual14-key-$it") }
        waitFor { spelled() == "nihao" }
        candidatesReady()
        val d14 = textOf("cand-0")!!
        tap("cand-0")
        assertEquals("你好$t9$d14", text())
    }

    @Test
    fun englishNumbersSymbolsAndBackspace() {
        EnglishCorrector.shared.load("hello\nworld\nhelo=hello\n")
        start("26")
        tap("key-lang")
        "helo".forEach { tap("key-$it") }
        tap("key-space")
        assertEquals("hello ", text())

        // Backspace with nothing composing deletes the field's previous character.
        tap("key-del")
        assertEquals("hello", text())

        // The number page types digits and its side symbol.
        tap("key-123")
        tap("key-num-1"); tap("key-num-2"); tap("key-num-side-123")
        assertEquals("hello12/", text())
    }

    @Test
    fun aLetterShowsItsBubbleAndAHoldInEnglishOffersItsCase() {
        start("26")
        tap("key-lang")
        val a = press("key-a")
        assertEquals("a", textOf("key-bubble"))
        a(MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals("a", text())
        assertEquals(null, node("key-bubble"))

        // A hold offers A first; slid right and released it picks a, released in place A.
        val slid = press("key-a")
        waitFor { textOf("key-bubble") == "Aa" }
        slid(MotionEvent.ACTION_MOVE, 20f, 0f)
        slid(MotionEvent.ACTION_UP, 20f, 0f)
        assertEquals("aa", text())
        val held = press("key-a")
        waitFor { textOf("key-bubble") == "Aa" }
        held(MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals("aaA", text())

        KeyBubblePref.setEnabled(service, false)
        val off = press("key-b")
        assertEquals(null, node("key-bubble"))
        off(MotionEvent.ACTION_UP, 0f, 0f)
    }

    @Test
    fun deleteSlidLeftAndBackDeletesAndRestoresSlidUpClearsAndDownRestores() {
        start("26")
        field.setText("abcd")
        field.setSelection(4)
        val del = press("key-del")
        del(MotionEvent.ACTION_MOVE, -20f, 0f)
        assertEquals("ab", text())
        del(MotionEvent.ACTION_MOVE, -8f, 0f)
        assertEquals("abc", text())
        del(MotionEvent.ACTION_UP, -8f, 0f)

        val clear = press("key-del")
        clear(MotionEvent.ACTION_MOVE, 0f, -50f)
        assertEquals("清空", textOf("del-arm-clear"))
        clear(MotionEvent.ACTION_UP, 0f, -50f)
        assertEquals("", text())
        val restore = press("key-del")
        restore(MotionEvent.ACTION_MOVE, 0f, 50f)
        assertEquals("恢复", textOf("del-arm-undo"))
        restore(MotionEvent.ACTION_UP, 0f, 50f)
        assertEquals("abc", text())
    }

    @Test
    fun theFirstSwipeAfterTouchingTheLanguageKeyTypesAnEnglishWord() {
        SwipeTypingPref.set(RuntimeEnvironment.getApplication(), true)
        start("26")
        touch("key-lang")
        swipe(listOf("key-h", "key-e", "key-l", "key-p"))
        waitFor { text().isNotEmpty() }
        assertEquals("help ", text())
    }

    @Test
    fun aNineKeySwipeOffersTheWordsOfItsDigits() {
        SwipeTypingPref.set(RuntimeEnvironment.getApplication(), true)
        start("9")
        swipe("3426482".map { "apple-t9-digit-$it" })
        waitFor { (0..3).any { textOf("cand-$it") == "电话" } }
    }

    @Test
    fun aT9SyllableTappedInTheLeftColumnKeepsOnlyCandidatesStartingWithIt() {
        start("9")
        "9426".forEach { touch("apple-t9-digit-$it") }
        // The syllables take the punctuation column while composing.
        waitFor { node("t9-head-xian") != null && node("t9-head-xiao") != null && node("key-punct-0") == null }
        tap("t9-head-xiao")
        waitFor { spelled() == "xiao" && (0..3).mapNotNull { textOf("cand-$it") }.toSet() == setOf("小", "校", "消") }
    }

    @Test
    fun pinyinSwipeOffersTheWordAsACandidate() {
        SwipeTypingPref.set(RuntimeEnvironment.getApplication(), true)
        start("26")
        swipe(listOf("key-w", "key-o", "key-m", "key-e", "key-n"))
        candidatesReady("我们")
        tap("cand-0")
        assertEquals("我们", text())
    }

    @Test
    fun aPasswordFieldLeavesNoTypedMemory() {
        EnglishCorrector.shared.load("hello\n")
        start("26", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertTrue(PinyinEngine.currentInputSession().sensitive)
        tap("key-lang")
        "zorbly".forEach { tap("key-$it") }
        tap("key-space")
        service.onFinishInput()
        assertFalse(EnglishCorrector.shared.isWord("zorbly"))

        start("26")
        tap("key-lang")
        "zorbly".forEach { tap("key-$it") }
        tap("key-space")
        service.onFinishInput()
        assertTrue(EnglishCorrector.shared.isWord("zorbly"))
    }

    private fun cands() = (0..5).map { textOf("cand-$it") }

    /** Types [keys] on the letter keys and waits for the candidates of the whole input. */
    private fun typed(keys: String) {
        keys.forEach { tap("key-$it") }
        waitFor { spelled() == keys && textOf("cand-0") != null }
    }

    private fun typeAndPick(keys: String, word: String) {
        typed(keys)
        waitFor { word in cands() }
        tap("cand-" + cands().indexOf(word))
    }

    @Test
    fun aPickDeletedAtOnceIsNotLearnedAndOneTypedOnIs() {
        start("26")
        typed("shi")
        val order = cands()
        // A lower pick deleted at once leaves shi's order as it was; picked and typed on, it leads.
        tap("cand-4")
        tap("key-del")
        assertEquals("", text())
        typed("shi")
        assertEquals(order, cands())
        tap("cand-4")
        typed("shi")
        assertEquals(order[4], textOf("cand-0"))
    }

    @Test
    fun aCommitDeletedWholeAndRetypedOnTheSameKeyIsCountedAsACorrection() {
        start("26")
        typeAndPick("shi", "是")
        tap("key-del")
        typeAndPick("shi", "时")
        assertEquals("时", text())
        assertEquals(mapOf("是" to 1), NegativeFeedbackStore.load(service))

        // Only part of 时间 deleted: 事件 on the same key counts nothing.
        typeAndPick("shijian", "时间")
        tap("key-del")
        typeAndPick("shijian", "事件")
        assertEquals("时时事件", text())
        assertEquals(mapOf("是" to 1), NegativeFeedbackStore.load(service))
    }

    @Test
    fun committingAPoemLineOffersItsNextLine() {
        start("26")
        typeAndPick("nihao", "你好")
        assertFalse(cands().any { it != null && it.last() in "，。？" })

        typeAndPick("chuangqian", "床前")
        typeAndPick("ming", "明")
        typeAndPick("yue", "月")
        typeAndPick("guang", "光")
        assertEquals("疑是地上霜。", textOf("cand-0"))
        tap("cand-0")
        assertEquals("你好床前明月光，疑是地上霜。", text())
    }

    @Test
    fun theAmountCapsuleReplacesTheTypedNumberOnlyWhileItIsTheTailBeforeTheCursor() {
        start("9")
        tap("key-123")
        // The number page's 0 is the key labelled 12/34.
        val zero = { nodes().first { n -> n.children.any { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == "12\n34" } } }
        val type = { "307.5".forEach { if (it == '0') zero().config[SemanticsActions.OnClick].action!!.invoke() else tap(if (it == '.') "key-sym-." else "key-num-$it") } }
        type()
        tap("apple-number-hint")
        assertEquals("叁佰零柒元伍角", text())
        type()
        // The cursor moved back into the number: what is before it no longer ends with the run.
        field.setSelection(text().length - 2)
        tap("apple-number-hint")
        assertEquals("叁佰零柒元伍角307.5", text())
    }

    @Test
    fun eachNineKeyStageShowsOnTheCodeTypedOnTheDigitKeys() {
        start("26")
        PinyinEngine.loadFull(service)
        val d = PinyinEngine.data
        val (hot, byPy, byDigits) = Triple(d.hot, d.domainByPy, d.domainByDigits)
        try {
            // The served hot-word pack as installed, and a built-in learned 号 on 426 (no shipped file holds one).
            PinyinEngine.applyHotDelta(JSONArray(StubStatic.WORDS.map { JSONArray().put(it.first).put(it.second) }).toString())
            d.t9Learned["426"] = "号" to 3
            typeAndPick("shijian", "实践")
            PinyinLayoutPref.set(service, "9")
            waitFor { node("apple-t9-digit-7") != null }
            val typedT9 = { code: String ->
                code.forEach { touch("apple-t9-digit-$it") }
                waitFor { spelled()?.length == code.length && !textOf("cand-0").isNullOrEmpty() }
            }
            // The first candidates of a code; the delete key then takes the code back.
            val top = { code: String ->
                typedT9(code)
                cands().also { code.forEach { _ -> tap("key-del") }; waitFor { spelled().isNullOrEmpty() } }
            }
            val pick = { code: String, word: String -> typedT9(code); tap("cand-" + cands().indexOf(word)) }
            // 输入法 by its initials, 见面 ahead of a character that covers less.
            assertEquals("输入法", top("773")[0])
            assertEquals("见面", top("54266426")[0])
            // 实践 picked on the 26 keys stays behind the more frequent 事件 of the same digits (the time follows 时间).
            val sj = listOf("时间", "事件", "实践")
            assertEquals(sj, top("7445426").filter { it in sj })
            // A frequent character ahead of a rarer word on a short code; the built-in learned word first.
            assertEquals("地", top("34")[0])
            assertEquals("号", top("426")[0])
            assertEquals("学习", top("98394")[0])
            // 那个 picked after 你好 leads its short code 64 after 你好.
            pick("64426", "你好")
            pick("6243", "那个")
            pick("64426", "你好")
            assertEquals("那个", top("64")[0])
        } finally {
            d.t9Learned.remove("426"); d.hot = hot; d.domainByPy = byPy; d.domainByDigits = byDigits
            PinyinEngine.setContextWord("")
            PinyinEngine.forgetLocalLearning()
        }
    }
}
