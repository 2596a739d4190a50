/*
 * Runs two-device dictionary sync for one account through MemorySync and the in-process stub
 * server. It compares the dictionary kept in the stub's profile JSON with the one DictionaryStore
 * holds locally. A second device is simulated by wiping the local dictionary and sync-history
 * preference files while the signed-in account stays. Sync runs off the test thread, so tests poll
 * with waitUntil instead of asserting at once.
 */
package com.sellatro.app.store

import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Cloud sync of the user dictionary between two devices of one account, through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileSyncTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val email = "gus@example.com"
    private lateinit var s: StubSession

    @Before
    fun setUp() {
        s = StubSession(ctx)
        s.signIn(email)
        MemorySyncPref.setEnabled(ctx, true)
    }

    @After
    fun tearDown() = s.close()

    private fun cloudWords(): Set<String> {
        // Reads the words from the profile's data.dict array as the server holds it.
        val dict = s.stub.account(email)!!.profile.toJson().getJSONObject("data").getJSONArray("dict")
        return (0 until dict.length()).map { dict.getJSONObject(it).getString("word") }.toSet()
    }

    private fun localWords() = DictionaryStore.load(ctx).words.map { it.word }.toSet()

    /**
     * Polls every 20 ms and fails after 15 seconds, so a sync that never lands fails the test
     * instead of hanging it.
     */
    private fun waitUntil(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!what()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** The same account on a second phone: its own dictionary and no sync history. */
    private fun secondDevice() {
        // Clearing these two files drops this device's words and its record of earlier syncs,
        // while the sign-in itself stays.
        for (name in listOf("voiceflow_dict", "voiceflow_memory_sync")) {
            ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }

    @Test
    fun twoDevicesDictionariesMergeThroughTheCloudAndARemovalFollows() {
        DictionaryStore.addWord(ctx, "甲方")
        DictionaryStore.addWord(ctx, "乙方")
        MemorySync.forcePull(ctx)
        waitUntil { cloudWords() == setOf("甲方", "乙方") }

        secondDevice()
        DictionaryStore.addWord(ctx, "丙方")
        // The pull merges 丙方 into the cloud and brings 甲方 and 乙方 back into the cleared local
        // dictionary.
        MemorySync.forcePull(ctx)
        waitUntil { cloudWords() == setOf("甲方", "乙方", "丙方") }
        waitUntil { localWords() == setOf("甲方", "乙方", "丙方") }

        DictionaryStore.removeWord(ctx, "乙方")
        // A removal reaches the cloud without a forced pull.
        waitUntil { cloudWords() == setOf("甲方", "丙方") }
        assertEquals(setOf("甲方", "丙方"), localWords())
    }

    @Test
    fun aCloudSettingThisDeviceDoesNotManageGoesBackWithItsType() {
        // Writes a prefs entry that this device has no setting for straight into the server's
        // profile.
        s.stub.account(email)!!.profile.push(JSONObject().put("prefs", JSONObject().put("flag", true)), "2026-01-01T00:00:00Z")
        var pulled = false
        MemorySync.forcePull(ctx) { pulled = true }
        // The pull's callback is posted to the main looper, so each poll idles the looper to let
        // it run.
        waitUntil { shadowOf(Looper.getMainLooper()).idle(); pulled }
        DictionaryStore.addWord(ctx, "甲方")
        waitUntil { cloudWords() == setOf("甲方") }
        // The later dictionary push keeps the foreign entry as a boolean true rather than a
        // string.
        assertEquals(true, s.stub.account(email)!!.profile.toJson().getJSONObject("data").getJSONObject("prefs").get("flag"))
    }
}
