/*
 * Checks the value types behind rank learning: ShadowStats as stored by RankModelStore,
 * TrainingQueue's batch release rules, and ModelVersions' staging, promotion and rollback of a
 * model package. ShadowStats and TrainingQueue calls return new values, so the tests chain them or
 * reassign the result. The model test follows the required order: stage, then promote at a
 * boundary, then roll back.
 */
package com.sellatro.app.store

import android.content.Context
import com.sellatro.app.learn.RankContract
import com.sellatro.app.learn.ShadowStats
import com.sellatro.app.learn.TrainingQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RankLearningTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun shadowStatsAccumulateAndSurviveTheStore() {
        assertTrue(RankModelStore.shadowStats(ctx).summary().startsWith("影子样本 0 条"))
        val next = RankModelStore.shadowStats(ctx)
            .record(shown = 5, model = 0, contextHit = true)
            .record(shown = 0, model = 1, contextHit = false)
        RankModelStore.saveShadowStats(ctx, next)
        val back = RankModelStore.shadowStats(ctx)
        assertEquals(next.toWire(), back.toWire())
        // With shown ranks 5 and 0 and model ranks 0 and 1, the mean difference is ((0-5)+(1-0))/2
        // = -2.00. Only shown rank 0 falls in the top three, giving 50%, while both model ranks
        // do, giving 100%.
        assertEquals("影子样本 2 条｜平均名次差 -2.00｜前三命中 展示 50% → 模型 100%（未满 200 条）", back.summary())
        // Only the first sample had a context hit, so the difference is 0-5 = -5.00; shown rank 5
        // misses the top three and model rank 0 hits it.
        assertEquals("上下文样本 1 条｜平均名次差 -5.00｜前三命中 展示 0% → 模型 100%", back.contextSummary())
        // A wire string that does not parse reads back as empty stats.
        assertEquals(ShadowStats.EMPTY.toWire(), ShadowStats.fromWire("1,2,x").toWire())
    }

    @Test
    fun trainingQueueReleasesABatchOnlyWhenUnpausedAndDue() {
        var q = TrainingQueue.startingAt<Int>(0L).offerAll((1 until TrainingQueue.BATCH).toList())
        // With one sample short of BATCH and only 1000 ms after the start, the queue is not due
        // unless forced, and pausing blocks even a forced release.
        assertFalse(q.shouldTrain(1_000L, force = false))
        assertTrue(q.shouldTrain(1_000L, force = true))
        assertFalse(q.withPaused(true).shouldTrain(1_000L, force = true))
        q = q.offerAll(listOf(99))
        assertTrue(q.shouldTrain(1_000L, force = false))
        val (batch, rest) = q.drain(1_000L)
        assertEquals(TrainingQueue.BATCH, batch.size)
        // The wait restarts at the drain.
        val one = rest.offerAll(listOf(1))
        // The wait is measured from the drain at 1000 ms, so a single sample becomes due exactly
        // MAX_WAIT_MS later.
        assertFalse(one.shouldTrain(1_000L + TrainingQueue.MAX_WAIT_MS - 1, force = false))
        assertTrue(one.shouldTrain(1_000L + TrainingQueue.MAX_WAIT_MS, force = false))
        assertFalse(one.cleared().shouldTrain(Long.MAX_VALUE, force = true))
        // Overflow keeps the newest samples.
        val full = rest.offerAll((1..TrainingQueue.MAX_QUEUED + 10).toList()).drain(2_000L).first
        assertEquals(TrainingQueue.MAX_QUEUED, full.size)
        assertEquals(TrainingQueue.MAX_QUEUED + 10, full.last())
    }

    @Test
    fun anAcceptedModelPackageWaitsForTheBoundaryThenRollsBack() {
        val pkg = ModelPackage.Verdict.Accepted(ModelPackage.Manifest("v2"), RankContract.Parameters.zero())
        // The same package is accepted for staging only once, and until promotion the effective
        // model stays the bundled one.
        assertTrue(ModelVersions.stage(ctx, pkg))
        assertFalse(ModelVersions.stage(ctx, pkg))
        assertEquals(ModelVersions.BUNDLED_VERSION, ModelVersions.effective(ctx).modelVersion)
        assertEquals("v2", ModelVersions.promoteAtBoundary(ctx)?.modelVersion)
        assertEquals("v2", ModelVersions.effective(ctx).modelVersion)
        assertEquals(ModelVersions.BUNDLED_VERSION, ModelVersions.rollback(ctx).modelVersion)
    }
}
