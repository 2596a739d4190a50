package com.sellatro.app.ime

import android.os.Looper
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sellatro.app.core.TextEditor
import com.sellatro.app.ime.panel.EnglishCorrector
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.ime.panel.PinyinKeyboard
import com.sellatro.app.ime.panel.PinyinState
import com.sellatro.app.ime.panel.TypedMemory
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The keyboard area composed in a window, bound to an EditText: keys typed, candidates picked, text committed. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    private lateinit var activity: ComponentActivity
    private lateinit var state: PinyinState
    private lateinit var field: EditText
    private val layout = mutableStateOf("26")
    private val english = mutableStateOf(false)

    private fun show(startLayout: String, en: Boolean = false) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        field = EditText(activity)
        TextEditor.bind(field.onCreateInputConnection(EditorInfo()))
        state = PinyinState(activity, MainScope())
        layout.value = startLayout; english.value = en
        PinyinEngine.warmUp(activity)
        activity.setContent {
            PinyinKeyboard(
                pinyin = state, theme = themeForMode("system", false), useCustSky = layout.value, inEnglish = english.value,
                onSwitchIme = {}, onSwitchMode = { english.value = !english.value }, onSwitchPinyinLayout = {}, onMic = {},
                onSpaceHoldStart = { false }, onSpaceHoldEnd = {}, onSpaceHoldSlide = {}, onSpaceHoldCommit = { _, _ -> },
                editorAction = EditorInfo.IME_ACTION_NONE, modifier = Modifier, nineSplit = false, splitLetters = false,
                keyHeightDp = 50, editorEpoch = 1,
            )
        }
        waitFor { PinyinEngine.isLoaded() }
    }

    @After fun unbind() = TextEditor.unbind()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue("timed out", what())
    }

    private fun nodes(): List<SemanticsNode> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val root = ((content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root)
    }

    private fun tap(tag: String) {
        idle()
        val n = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag && it.config.getOrNull(SemanticsActions.OnClick) != null }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun text() = field.text.toString()

    @Test
    fun pinyinLayoutsCommitChinese() {
        show("26")
        "nihao".forEach { tap("key-$it") }
        assertEquals("nihao", state.buffer)
        waitFor { state.candidatesRevision == state.revision && state.candidates.isNotEmpty() }
        assertEquals("你好", state.candidates.first().text)
        tap("key-space")
        assertEquals("你好", text())
        assertFalse(state.typing)

        // T9: the digit keys feed appendT9; space takes the first candidate for 64426.
        layout.value = "9"; idle()
        waitFor { state.t9 }
        "64426".forEach { state.appendT9(it.toString()) }
        waitFor { state.candidatesRevision == state.revision && state.candidates.isNotEmpty() }
        val word = state.candidates.first().text
        tap("key-space")
        assertEquals("你好$word", text())

        // 14-key: each key holds two letters; "ni hao" is M D H E B... → a word commits.
        layout.value = "14"; idle()
        waitFor { state.dual14 }
        "MDHFE".forEach { state.appendDual14(it.toString()) }
        waitFor { state.candidatesRevision == state.revision && state.candidates.isNotEmpty() }
        val w14 = state.candidates.first().text
        state.commit(state.candidates.first())
        assertEquals("你好$word$w14", text())
    }

    @Test
    fun englishNumbersSymbolsAndBackspace() {
        EnglishCorrector.shared.load("hello\nworld\nhelo=hello\n")
        show("26", en = true)
        "helo".forEach { tap("key-$it") }
        tap("key-space")
        assertEquals("hello ", text())

        // The number page types digits, the symbol page a symbol.
        tap("key-123")
        tap("key-num-1"); tap("key-num-2")
        assertEquals("hello 12", text())
        tap("key-num-side-123")
        assertEquals("hello 12/", text())

        // Backspace with nothing composing deletes the field's previous character.
        tap("key-del")
        assertEquals("hello 12", text())
    }

    @Test
    fun typedMemoryKeepsNothingFromASensitiveField() {
        TypedMemory.record("zorbly")
        TypedMemory.flush(sensitive = true)
        assertFalse(EnglishCorrector.shared.isWord("zorbly"))
        TypedMemory.record("zorbly")
        TypedMemory.flush(sensitive = false)
        assertTrue(EnglishCorrector.shared.isWord("zorbly"))
    }
}
