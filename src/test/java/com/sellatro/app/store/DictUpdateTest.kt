package com.sellatro.app.store

import com.sellatro.app.ime.panel.PinyinEngine
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** warmUp's update checks against the stand-in CDN; an update takes effect at the next cold start. */
@RunWith(RobolectricTestRunner::class)
class DictUpdateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var s: StubSession

    @Before
    fun setUp() {
        s = StubSession(ctx)
        coldStart()
    }

    @After
    fun tearDown() {
        s.close()
        coldStart()
    }

    /** A new process: the engine as it is before its first load. */
    private fun coldStart() {
        val c = PinyinEngine::class.java
        for (name in listOf("coreLoaded", "fullLoaded")) c.getDeclaredField(name).apply { isAccessible = true }.set(null, false)
        c.getDeclaredField("data").apply { isAccessible = true }
            .let { f -> f.set(null, f.type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()) }
    }

    /** SellaTroService.onCreate's warmUp, waited out (load, loadFull, then the update checks). */
    private fun warmUp() {
        PinyinEngine.warmUp(ctx)
        Thread.getAllStackTraces().keys.filter { it.name == "pinyin-warmup" }.forEach { it.join(60_000) }
    }

    private fun texts(keys: String) = PinyinEngine.candidates(keys).map { it.text }

    private fun activeVersion() = DictPack(File(ctx.filesDir, DictPack.DIR), DictUpdater.bundledVersion(ctx)).activeVersion()

    @Test
    fun aNewerPackIsAppliedAtTheNextStartAndChecksWaitADay() {
        s.stub.dictVersion = DictUpdater.bundledVersion(ctx) + 1
        warmUp()
        // 见面 is a hot word of the served table only: its abbreviation key comes from there.
        assertFalse("见面" in texts("jm"))
        assertEquals(s.stub.dictVersion, activeVersion())
        coldStart()
        warmUp()
        assertTrue("见面" in texts("jm"))
        // Checked less than 24h ago: a still newer pack waits.
        s.stub.dictVersion++
        DictUpdater.checkAndUpdate(ctx)
        assertEquals(s.stub.dictVersion - 1, activeVersion())
    }

    @Test
    fun aPackWhoseSha256DoesNotMatchIsRefused() {
        s.stub.dictVersion = DictUpdater.bundledVersion(ctx) + 1
        s.stub.dictShaBroken = true
        DictUpdater.checkAndUpdate(ctx)
        assertEquals(0, activeVersion())
        val read = DictUpdater.source(ctx).open("pinyin_hot.json").use { it.readBytes() }
        assertArrayEquals(ctx.assets.open("pinyin_hot.json").use { it.readBytes() }, read)
    }

    @Test
    fun aNewerHotWordPackIsAppliedAtTheNextStart() {
        warmUp()
        // 成都 is read chengdu only in the served pairs (the bundled tables read 都 as dou).
        assertFalse("成都" in texts("chengdu"))
        assertEquals(1, UpdatePref.hotVersion(ctx))
        assertEquals(1, HotWordUpdater.notice.value?.version)
        coldStart()
        warmUp()
        assertTrue("成都" in texts("chengdu"))
    }
}
