/*
 * Checks the pinyin engine's decoding against the shipped dictionary assets, where full-pinyin
 * keys, nine-key digit strings and a fourteen-key code each map to a ranked candidate list. Each
 * test starts with the core and full tables loaded and fuzzy pairs off. Each test ends by
 * forgetting local learning, so a commit learned in one test cannot reorder candidates in the
 * next. Learning and fuzzy pairs are engine-wide state, which is why setUp resets the fuzzy pairs
 * explicitly rather than trusting a fresh start.
 */
package com.sellatro.app.ime.panel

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
        // On a phone keypad n and o sit on 6, i and h on 4, and a on 2, so nihao is 64426;
        // likewise s-h-i-j-i-a-n gives 7445426.
        assertEquals("你好", PinyinEngine.candidatesT9("64426").first().text)
        val sj = texts(PinyinEngine.candidatesT9("7445426"))
        assertEquals("时间", sj.first())
        assertTrue(sj.containsAll(listOf("事件", "实践")))
        // The first head is the leading syllable the digits allow, and t9Spelling splits the whole
        // key with apostrophes just as displaySpelling does for letters.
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
        // The true flag marks the key as nine-key digits, so the learning lands on the digit key
        // that candidatesT9 looks up.
        PinyinEngine.learnCommit("事件", "7445426", true, null)
        assertEquals("事件", PinyinEngine.candidatesT9("7445426").first().text)
    }

    @Test
    fun aFuzzyPairWidensTheCandidatesOnlyWhenOn() {
        // Without fuzzy pairs, zongguo is not read as zhongguo; once the zh pair lets z stand for
        // zh, 中国 ranks first.
        assertFalse("中国" in texts(PinyinEngine.candidates("zongguo")))
        PinyinEngine.setFuzzyPairs(setOf("zh"))
        assertEquals("中国", PinyinEngine.candidates("zongguo").first().text)
    }
}
