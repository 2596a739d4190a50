package com.sellatro.app.ime.panel

import com.sellatro.stub.StubStatic
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PinyinEngineTest {

    @Before
    fun setUp() {
        // The steps warmUp runs on its thread, from the shipped assets.
        val ctx = RuntimeEnvironment.getApplication()
        PinyinEngine.load(ctx)
        PinyinEngine.loadFull(ctx)
        PinyinEngine.setFuzzyPairs(emptySet())
    }

    @After
    fun tearDown() {
        PinyinEngine.forgetLocalLearning()
    }

    private fun texts(list: List<PyCandidate>) = list.map { it.text }

    @Test
    fun fullPinyinGivesTheWordFirstAndAnEmptyBufferNone() {
        assertTrue(PinyinEngine.isLoaded())
        assertEquals("你好", PinyinEngine.candidates("nihao").first().text)
        assertEquals("时间", PinyinEngine.candidates("shijian").first().text)
        assertTrue(texts(PinyinEngine.candidates("shijian")).containsAll(listOf("事件", "实践")))
        // A prefix: the first syllable's characters and the words it starts.
        assertTrue("你" in texts(PinyinEngine.candidates("ni")))
        // No word for the whole key: the sentence decode leads.
        assertEquals("你好吗", PinyinEngine.candidates("nihaoma").first().text)
        assertEquals("ni'hao", PinyinEngine.displaySpelling("nihao"))
        assertTrue(PinyinEngine.candidates("").isEmpty())
    }

    @Test
    fun t9DigitsDecodeToTheirWords() {
        assertEquals("你好", PinyinEngine.candidatesT9("64426").first().text)
        val sj = texts(PinyinEngine.candidatesT9("7445426"))
        assertEquals("时间", sj.first())
        assertTrue(sj.containsAll(listOf("事件", "实践")))
        assertEquals("ni", PinyinEngine.t9Heads("64426").first())
        assertEquals("ni'hao", PinyinEngine.t9Spelling("64426"))
        assertTrue(PinyinEngine.candidatesT9("").isEmpty())
    }

    @Test
    fun aFourteenKeyCodeGivesItsWords() {
        val (spelling, cands) = PictureDual14Decoder.candidates(PictureDual14Decoder.encode("nihao"))
        assertEquals("你好", cands.first().text)
        assertEquals("nihao", spelling.replace("'", ""))
    }

    @Test
    fun aCommittedCandidateRanksFirstNextTime() {
        assertEquals("时间", PinyinEngine.candidates("shijian").first().text)
        PinyinEngine.learnCommit("实践", "shijian", false, null)
        assertEquals("实践", PinyinEngine.candidates("shijian").first().text)
        PinyinEngine.learnCommit("事件", "7445426", true, null)
        assertEquals("事件", PinyinEngine.candidatesT9("7445426").first().text)
    }

    @Test
    fun aFuzzyPairWidensTheCandidatesOnlyWhenOn() {
        assertFalse("中国" in texts(PinyinEngine.candidates("zongguo")))
        PinyinEngine.setFuzzyPairs(setOf("zh"))
        assertEquals("中国", PinyinEngine.candidates("zongguo").first().text)
    }

    @Test
    fun eachNineKeyStageShowsOnItsInput() {
        val d = PinyinEngine.data
        val (hot, byPy, byDigits) = Triple(d.hot, d.domainByPy, d.domainByDigits)
        val first = { code: String -> PinyinEngine.candidatesT9(code).first().text }
        try {
            PinyinEngine.applyHotDelta(JSONArray(StubStatic.WORDS.map { JSONArray().put(it.first).put(it.second) }).toString())
            // The served hot-word pack: 输入法 by its initials, 见面 ahead of a character that covers less.
            assertEquals("输入法", first("773"))
            assertEquals("见面", first("54266426"))
            // 实践 picked on the 26-key layout stays behind the more frequent 事件 of the same digits.
            PinyinEngine.learnCommit("实践", "shijian", false, null)
            assertEquals(listOf("时间", "事件", "实践"), texts(PinyinEngine.candidatesT9("7445426")).take(3))
            // A frequent character ahead of a rarer word on a short code; a built-in learned word first.
            assertEquals("地", first("34"))
            d.t9Learned["426"] = "号" to 3
            assertEquals("号", first("426"))
            // 那个 picked after 你好 leads its short code 64 after 你好.
            PinyinEngine.setInputSession(PinyinEngine.InputSession("f", false, 1))
            PinyinEngine.learnCommit("那个", "6243", true, null, prev = "你好")
            PinyinEngine.setContextWord("你好")
            assertEquals("那个", first("64"))
            assertEquals("学习", first("98394"))
        } finally {
            d.t9Learned.remove("426"); d.hot = hot; d.domainByPy = byPy; d.domainByDigits = byDigits
            PinyinEngine.setContextWord("")
            PinyinEngine.setInputSession(PinyinEngine.InputSession.UNKNOWN)
        }
    }
}
