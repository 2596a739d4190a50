package com.sellatro.app.ime

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.text.InputType
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toArgb
import com.sellatro.app.ime.panel.EmojiRecommender
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.store.EmojiUsageStore
import com.sellatro.app.store.PinyinLayoutPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The keyboard's other jobs from the started IME service: hardware keys, skins; emoji ranking. */
@RunWith(RobolectricTestRunner::class)
class KeyboardPanelsTest {
    private lateinit var service: SellaTroService
    private lateinit var view: View
    private lateinit var field: EditText

    private fun start(layout: String) {
        service = Robolectric.buildService(SellaTroService::class.java).create().get()
        PinyinLayoutPref.set(service, layout)
        view = service.onCreateInputView()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(view)
        field = EditText(activity).also { it.inputType = InputType.TYPE_CLASS_TEXT }
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = "test.host"; fieldId = 7 }
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        service.onStartInputView(info, false)
        waitFor { PinyinEngine.isLoaded() }
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Idles at least once, so the panel is composed (and its hardware-key sink attached) first.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            Thread.sleep(15)
        } while (!what() && System.currentTimeMillis() < end)
        assertTrue(what())
    }

    private fun press(code: Int) {
        HardKeyboard.onDown(KeyEvent(KeyEvent.ACTION_DOWN, code), false) {}
        HardKeyboard.onUp(KeyEvent(KeyEvent.ACTION_UP, code), false)
    }

    @After fun tearDown() = HardKeyboard.reset()

    @Test
    fun hardKeysTypePinyinAndDigitOnePicksTheFirstCandidate() {
        start("9")
        "NIHAO".forEach { press(KeyEvent.keyCodeFromString("KEYCODE_$it")) }
        // A letter forces the 26-key pinyin layout.
        assertEquals("26", PinyinLayoutPref.get(service))
        assertTrue(HardKeyboard.active)
        press(KeyEvent.KEYCODE_1)
        waitFor { field.text.isNotEmpty() }
        assertEquals("你好", field.text.toString())
    }

    @Test
    fun aFreeSkinRepaintsThePanelWhileAProSkinIsRefusedOnTheFreeTier() {
        start("26")
        val nav = { service.window.window!!.navigationBarColor }
        val free = themeForMode("ink", false).panelBg.toArgb()
        val fallback = themeForMode(SkinPref.FALLBACK, false).panelBg.toArgb()
        assertNotEquals(free, fallback)
        SkinPref.set(service, "ink")
        waitFor { nav() == free }
        SkinPref.set(service, "graphite")
        waitFor { nav() == fallback }
    }

    @Test
    fun aChosenEmojiRanksFirstForItsTrigger() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("🥳", EmojiRecommender.recommend("今天太开心了", EmojiUsageStore.rows(ctx))!!.emoji)
        EmojiUsageStore.record(ctx, "太开心了", "🎉")
        val rec = EmojiRecommender.recommend("今天太开心了", EmojiUsageStore.rows(ctx))!!
        assertEquals("🎉", rec.emoji)
        assertEquals(listOf("🎉", "🥳", "😄"), rec.alternatives)
    }
}
