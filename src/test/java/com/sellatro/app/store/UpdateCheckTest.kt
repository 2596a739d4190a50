/*
 * Checks UpdateClient against the update feed that the in-process stub server publishes, once with
 * a newer release and once with the installed one. Each test starts its own session with the
 * release number it needs. The session is therefore nullable, and tearDown closes it only if a
 * test made one.
 */
package com.sellatro.app.store

import com.sellatro.app.BuildConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The update feed, reached through the fixed-host setting on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var s: StubSession? = null

    @After
    fun tearDown() { s?.close() }

    @Test
    fun aNewerReleaseInTheFeedIsFoundAndItsPackageDownloaded() {
        s = StubSession(ctx, release = BuildConfig.VERSION_CODE + 1)
        val found = UpdateClient.check() as UpdateCheck.Found
        assertEquals(BuildConfig.VERSION_CODE + 1, found.info.versionCode)
        // The package is downloaded to a file named from the found version code.
        val apk = UpdateClient.download(ctx, found.info)!!
        assertTrue(apk.length() > 0)
        assertEquals("sellatro-${found.info.versionCode}.apk", apk.name)
    }

    @Test
    fun theInstalledReleaseInTheFeedIsUpToDate() {
        s = StubSession(ctx, release = BuildConfig.VERSION_CODE)
        // A feed release equal to the installed version code reports UpToDate.
        assertEquals(UpdateCheck.UpToDate, UpdateClient.check())
    }
}
