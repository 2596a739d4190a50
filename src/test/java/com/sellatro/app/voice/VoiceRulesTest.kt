package com.sellatro.app.voice

import com.sellatro.app.voice.offline.OfflineAudio
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules rescue, late recovery and the offline fallback rest on. */
@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun rescueBacksOffThenRepeatsTheLongestDelayAndReplaysAtMostAMinute() {
        assertEquals(listOf(200L, 500L, 1000L, 2000L, 2000L), (0..4).map(RescueLogic::delayFor))
        assertTrue(RescueLogic.canReplay(60_000 * 32))
        assertFalse(RescueLogic.canReplay(60_000 * 32 + 1))
        // 32 000 pending bytes are 1 s of audio, sent at 1.25x: 800 ms plus 5 s of headroom.
        assertEquals(5_800L, RescueLogic.finishDrainTimeoutMs(32_000))
    }

    @Test
    fun aStashedSentenceIsKeptTenMinutesThenDropped() {
        assertTrue(PendingRescueStore.save(app, listOf(ByteArray(6400) { 1 }), 200, "k"))
        assertEquals(6400, PendingRescueStore.load(app)?.size)
        val meta = File(app.filesDir, "vf_rescue/pending.meta.json")
        meta.writeText(JSONObject(meta.readText()).put("savedAt", System.currentTimeMillis() - LateRecoveryLogic.TTL_MS - 1_000).toString())
        assertNull(PendingRescueStore.load(app))
        assertFalse(File(app.filesDir, "vf_rescue/pending.pcm").exists())
    }

    @Test
    fun aRecoveryBufferThatOverflowedYieldsNothingToRecover() {
        val buffer = PcmRecoveryBuffer(File(app.cacheDir, "r.pcm"), maxBytes = 3200)
        assertTrue(buffer.append(ByteArray(3200)))
        assertFalse(buffer.append(ByteArray(2)))
        assertNull(buffer.seal())
    }

    @Test
    fun offlineFallbackFollowsTheCodesTheRelayClientSendsButNeverQuotaOrAuth() {
        for (code in listOf("CONNECT_FAIL", "STREAM_FAIL", "STARTED_TIMEOUT", "ASR_ERROR", "STREAM_CLOSED")) {
            assertTrue(code, OfflineAudio.fallbackAllowed(code, ""))
        }
        for (code in listOf("QUOTA_EXCEEDED", "UNAUTHORIZED", "NO_AUTH", "DEVICE_PREEMPTED")) {
            assertFalse(code, OfflineAudio.fallbackAllowed(code, "网络连接不佳"))
        }
        assertFalse(OfflineAudio.fallbackAllowed("ASR_ERROR", "本周额度已用完"))
    }
}
