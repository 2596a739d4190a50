/*
 * Checks two UI jobs under Robolectric. The first is the dictionary tab's export task writing a
 * backup that imports back into an emptied dictionary. The second is opening the input-method
 * settings together with the enable hint. Content-resolver output and started activities are
 * captured through Robolectric shadows rather than a real file or screen.
 */
package com.sellatro.app.ui

import android.content.Context
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.ui.tabs.DictionaryExportTask
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun dictionaryExportedFromTheTabImportsBackIntoAnEmptyDictionary() {
        DictionaryStore.addWord(ctx, "流声")
        DictionaryStore.addRule(ctx, "刘生", "流声")
        val uri = Uri.parse("content://backup/dict.json")
        val out = ByteArrayOutputStream()
        // Registers a stream for the uri so the export's writes end up in out.
        shadowOf(ctx.contentResolver).registerOutputStream(uri, out)
        val toast = mutableStateOf("")
        // The task is invoked with the runBlocking scope, so it has finished before the toast is
        // checked.
        runBlocking { DictionaryExportTask(ctx, uri, toast)(this) }
        assertEquals("已导出词典备份", toast.value)

        DictionaryStore.clearWordsAndRules(ctx)
        // One word and one rule come back, counted as 2.
        assertEquals(2, DictionaryStore.importJson(ctx, out.toString("UTF-8")))
        val data = DictionaryStore.load(ctx)
        assertTrue(data.words.any { it.word == "流声" })
        assertTrue(data.rules.any { it.from == "刘生" && it.to == "流声" })
    }

    @Test
    fun openingImeSettingsShowsTheEnableHintWhileTheImeIsOff() {
        assertTrue(ImeEnableHintActivity.openImeSettings(ctx))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Two started activities are read and each is checked with any, so their order does not
        // matter.
        val started = listOfNotNull(app.nextStartedActivity, app.nextStartedActivity)
        assertTrue(started.any { it.action == Settings.ACTION_INPUT_METHOD_SETTINGS })
        assertTrue(started.any { it.component?.className == ImeEnableHintActivity::class.java.name })
    }
}
