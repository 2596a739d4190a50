/*
 * Checks the on-device stores that learn from the user. These are DictionaryStore's words,
 * replacement rules, contacts, backups and cloud plans, VoiceTermStore's decaying terms, and
 * PersonalRankTrainer feeding RankModelStore. Each test reads results back through the stores' own
 * load and query methods. The rank test relies on training being queued: train only enqueues
 * samples, and flush releases them to the model.
 */
package com.sellatro.app.store

import android.content.Context
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.learn.RankContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalLearningTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun replacementRulesApplyInOrderAndABackupRestoresWordsAndRules() {
        DictionaryStore.addWord(ctx, "流声")
        DictionaryStore.addRule(ctx, "留声", "流声")
        DictionaryStore.addRule(ctx, "流声机", "流声")
        // Only the 留声 rule matches this input, since 流声机 does not occur, so the text comes back
        // with 留声 turned into 流声.
        assertEquals("流声输入法很好用", DictionaryStore.applyRules(ctx, "留声输入法很好用"))
        // An applied rule leaves its target word pending for the report drain.
        assertTrue("流声" in DictionaryStore.drainPendingReport())

        val backup = DictionaryStore.exportJson(ctx)
        DictionaryStore.clear(ctx)
        // The backup holds one word and two rules, so the first import counts 3; importing the
        // same backup again adds nothing and counts 0.
        assertEquals(3, DictionaryStore.importJson(ctx, backup))
        assertEquals(0, DictionaryStore.importJson(ctx, backup))
        val d = DictionaryStore.load(ctx)
        assertEquals(listOf("流声"), d.words.map { it.word })
        // Rules list the later-added 流声机 first.
        assertEquals(listOf("流声机", "留声"), d.rules.map { it.from })
    }

    @Test
    fun aCloudPlanKeepsLocalRulesFirstAndAppliesOnlyOnce() {
        DictionaryStore.addWord(ctx, "旧词")
        DictionaryStore.addRule(ctx, "ab", "local")
        val plan = DictSyncPlan(
            removeWords = listOf("旧词"),
            importWords = listOf(DictEntry("新词", false, 5, 1_000L)),
            importRules = listOf(ReplaceRule("ab", "cloud"), ReplaceRule("cd", "ef")),
        )
        assertTrue(DictionaryStore.applyCloudPlan(ctx, plan))
        // Applying the plan again with no removals changes nothing and reports false.
        assertFalse(DictionaryStore.applyCloudPlan(ctx, plan.copy(removeWords = emptyList())))
        val d = DictionaryStore.load(ctx)
        assertEquals(listOf("新词"), d.words.map { it.word })
        // The local ab rule wins over the cloud one, and the cloud-only cd rule is added after it.
        assertEquals(listOf(ReplaceRule("ab", "local"), ReplaceRule("cd", "ef")), d.rules)
    }

    @Test
    fun contactsAreNormalisedToChineseNamesAndDeduplicated() {
        // Spaces and a Latin prefix are stripped, the one-character name is dropped, and 张三 同事
        // adds nothing new, so two names are added.
        assertEquals(2 to 0, DictionaryStore.addContacts(ctx, listOf("张 三", "Dr.王五", "李", "张三 同事")))
        assertEquals(listOf("张三", "王五"), DictionaryStore.load(ctx).contacts)
        // Renaming onto a name already in the list is refused with exists.
        assertEquals("exists", DictionaryStore.renameContact(ctx, "张三", "王五"))
    }

    @Test
    fun voiceTermsRankByDecayedStrengthAndGoWhenLocalLearningIsTurnedOff() {
        VoiceTermStore.record(ctx, listOf("流声", "SellaTro", "流声", " "))
        // The repeated term is stored once and the blank entry is dropped.
        assertEquals(listOf("流声", "SellaTro"), VoiceTermStore.words(ctx))
        val month = 30L * 24 * 60 * 60 * 1000
        // Four hits that are one 30-day month old weigh 2.0, which is half their count.
        assertEquals(2.0, VoiceTermStore.strength(VoiceTermStore.Row("x", 4, 0L), month), 1e-9)
        LocalLearningPref.setEnabled(ctx, false)
        assertEquals(0, VoiceTermStore.count(ctx))
    }

    @Test
    fun rankSamplesTrainThePersonalModelOnceTheQueueReleasesThem() {
        fun sample(i: Int) = PinyinEngine.PreferenceSample(
            RankContract.Layout.FULL,
            DoubleArray(RankContract.FEATURE_COUNT) { if (it == i % RankContract.FEATURE_COUNT) 1.0 else 0.0 },
            DoubleArray(RankContract.FEATURE_COUNT),
        )
        // The three one-hot samples are only queued, so no training step runs until flush.
        PersonalRankTrainer.train(ctx, List(3) { sample(it) })
        assertEquals(0, RankModelStore.trainedSteps(ctx))
        PersonalRankTrainer.flush(ctx)
        assertEquals(3, RankModelStore.trainedSteps(ctx))
        assertTrue(RankModelStore.load(ctx).personal(RankContract.Layout.FULL).any { it != 0.0 })
    }
}
