/*
 * Drives MainActivity's transfer pages end to end against the stub, with one process acting as two
 * devices of one account. beDevice switches identity by writing ANDROID_ID and device_name and
 * re-running DeviceFingerprint.init, so a test can register as one phone and then act as the
 * other. The activity controller in a is likewise swapped between a receiving and a sending
 * screen. shared starts MainActivity as a share target holding a content Uri. actAsMdns answers
 * NSD browses on a background thread kept in mdns, which @After interrupts along with stopping
 * LanReceiver. waitFor polls any condition for up to 15 seconds while running the looper.
 */
package com.sellatro.app.ui.pages

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import com.sellatro.app.MainActivity
import com.sellatro.app.MainActivityScreen
import com.sellatro.app.store.CrossDeviceClipSync
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.LanPairDigits
import com.sellatro.app.store.LanPairPlan
import com.sellatro.app.store.LanReceiver
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.LanSendPlan
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.ui.AppRoute
import java.io.File
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowToast

/**
 * The transfer pages from MainActivity against the in-process stub; one process plays two devices
 * of one account by switching its ANDROID_ID (and name) between them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class TransferPagesTest : MainActivityScreen() {
    /**
     * Set by actAsMdns and interrupted after each test, so the loop does not outlive it.
     */
    private var mdns: Thread? = null

    @Before
    fun signIn() { s.signIn("fay@example.com") }

    @After
    fun stopMdns() { mdns?.interrupt(); LanReceiver.stop(ctx); LanReceiver.consumeReceived() }

    private fun beDevice(id: String, name: String) {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, id)
        Settings.Global.putString(ctx.contentResolver, "device_name", name)
        // Called after both writes; every later call in the test runs as this device until the
        // next switch.
        DeviceFingerprint.init(ctx)
    }

    // A content Uri, as a sharing app hands over; the app's own FileProvider serves it.
    private fun shared(name: String, bytes: ByteArray, mime: String) {
        val f = File(ctx.cacheDir, "update/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // FileProvider keeps the roots of the first test's data dir in a static cache; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The share intent carries the mime type and an EXTRA_STREAM Uri under the
        // ${packageName}.fileprovider authority.
        open(null, intent = Intent(ctx, com.sellatro.app.MainActivity::class.java).setAction(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)))
    }

    private fun <T : Any> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        // Returns the first non-null value. For boolean conditions callers use takeIf, so false
        // reads as null and the wait goes on.
        while (true) { what()?.let { return it }; check(System.currentTimeMillis() < end) { "timed out" }; idle(50) }
    }

    /** Phone A sends the file over the relay; phone B opens its inbox and taps 保存 on it. */
    private fun relayToPhoneBAndSave(name: String, bytes: ByteArray, mime: String) {
        // Phone B registers first so it is listed among phone A's targets.
        beDevice("phone-b", "手机B")
        DeviceRegistry.ensureRegistered(ctx)
        beDevice("phone-a", "手机A")
        shared(name, bytes, mime)
        await("手机B")
        click("手机B")
        click("发送")
        // The relay confirmation must show before switching to B.
        await("已经服务器发送")

        beDevice("phone-b", "手机B")
        open(AppRoute.AirDropInbox.path)
        // The caller then answers the save-as picker that 保存 opens.
        await(name)
        click("保存")
    }

    /** While the save-as picker is open the activity is recreated from its saved state, as on a rotation; then the picker answers [dest]. */
    private fun answerThePickerAfterARotation(dest: File) {
        val ask = waitFor { shadowOf(a.get()).nextStartedActivityForResult }
        // State is saved before the old activity is destroyed, and the new one is set up from that
        // bundle.
        val state = Bundle().also { a.saveInstanceState(it) }
        a.pause().stop().destroy()
        a = Robolectric.buildActivity(MainActivity::class.java, a.intent).setup(state)
        idle()
        // The result goes by the original requestCode. AndroidX's ActivityResultRegistry restores
        // its codes from saved state, so the recreated activity's callback receives it.
        a.get().activityResultRegistry.dispatchResult(ask.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dest)))
    }

    /** Stands in for the Wi‑Fi's mDNS: each browse finds what LanReceiver advertised, resolved to loopback. */
    private fun actAsMdns() {
        val nsd = Shadow.extract<ShadowNsdManager>(ctx.getSystemService(NsdManager::class.java))
        // The key is built when actAsMdns runs, so the receiving device must be current then; in
        // the LAN test that is 平板B.
        val key = NsdServiceInfo().apply { serviceName = DeviceRegistry.localName(ctx); serviceType = LanReceiver.SERVICE_TYPE }
        mdns = thread(isDaemon = true) {
            val served = HashSet<Any>()
            try {
                while (true) {
                    // Once LanReceiver has registered, its advertised info is given the loopback
                    // address.
                    nsd.getRegistrationListener(key)?.let { nsd.getRegisteredServiceInfo(it) }?.let { adv ->
                        adv.hostAddresses = listOf(InetAddress.getLoopbackAddress())
                        // served.add returns false for a listener already seen, so each discovery
                        // or resolve listener hears the service once despite the 20 ms loop.
                        nsd.getDiscoveryListeners(LanReceiver.SERVICE_TYPE).orEmpty().filter(served::add).forEach { it.onServiceFound(adv) }
                        nsd.getResolveListeners(adv).orEmpty().filter(served::add).forEach { it.onServiceResolved(adv) }
                    }
                    Thread.sleep(20)
                }
            } catch (_: InterruptedException) {}
        }
    }

    @Test
    fun sendPagePairsByDigitsAndSendsOverLanToTheReceivePage() {
        beDevice("tablet-b", "平板B")
        val recv = open(AppRoute.AirDropReceive.path)
        // Waits until the receive page has published its pairing digits.
        val digits = waitFor { LanPairDigits.digits.value }
        await(LanPairPlan.formatDigits(digits))
        actAsMdns()

        beDevice("phone-a", "手机A")
        val bytes = "会议纪要：周五交付".toByteArray()
        shared("note.txt", bytes, "text/plain")
        // The sender's controller is kept because a switches between the two screens.
        val send = a
        await("note.txt")
        // Digits no receiver shows are refused by the receiver, and nothing is paired.
        click("输入数字码发送")
        // A number one above the shown digits, wrapped to six places: 123456 gives 123457, and
        // 999999 gives 000000.
        type(-1, String.format("%06d", (digits.toInt() + 1) % 1_000_000))
        click("查找")
        await("没找到对方")
        click("输入数字码发送")
        type(-1, digits)
        click("查找")
        await("扫码选中")
        click("发送")

        // From here on, await and click act on the receiving screen.
        a = recv
        await("接收文件？")
        click("接收")
        await("已收到")
        a = send
        await("已直传")
        // Both devices share this app's data, so one history holds both the RECV and the SEND
        // entry.
        val got = TransferHistory.all(ctx).single { it.direction == TransferHistory.RECV }
        assertEquals("note.txt" to "lan", got.name to got.route)
        assertArrayEquals(bytes, TransferHistory.stashFile(ctx, got)!!.readBytes())
        assertTrue(TransferHistory.all(ctx).any { it.direction == TransferHistory.SEND && it.name == "note.txt" })

        a = recv
        click("打开")
        // 打开 starts a chooser that wraps an ACTION_VIEW intent.
        val chooser = waitFor { shadowOf(recv.get()).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_VIEW, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun relayUploadReachesTheOtherDevicesInboxIsSavedAndShowsInHistory() {
        // The bytes cycle through 0..250 across 70,000 bytes, so a dropped, repeated or shifted
        // chunk changes the content.
        val bytes = ByteArray(70_000) { (it % 251).toByte() }
        relayToPhoneBAndSave("报告.pdf", bytes, "application/pdf")
        // The save-as picker answers with a file of ours.
        val dest = File(ctx.cacheDir, "saved.pdf")
        val ask = waitFor { shadowOf(a.get()).nextStartedActivityForResult }
        shadowOf(a.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dest)))
        await("打开")
        assertArrayEquals(bytes, dest.readBytes())
        // Waits until no pending transfer remains after the save.
        waitFor { FileTransfer.list(ctx).isEmpty().takeIf { it } }

        click("传送历史")
        await("已保存")
        click("清空")
        // Two taps on 清空 are needed before the entry disappears and the history empties.
        click("清空")
        await("报告.pdf", gone = true)
        assertTrue(TransferHistory.all(ctx).isEmpty())
    }

    @Test
    fun aFileWhoseSaveAsPickerOutlivesARotationIsStillWritten() {
        relayToPhoneBAndSave("表.csv", "a,b".toByteArray(), "text/csv")
        val dest = File(ctx.cacheDir, "saved.csv")
        answerThePickerAfterARotation(dest)
        await("打开")
        assertEquals("a,b", dest.readText())
    }

    @Test
    fun crossDevicePageRenamesAndRemovesADevice() {
        beDevice("phone-b", "手机B")
        DeviceRegistry.ensureRegistered(ctx)
        beDevice("phone-a", "手机A")
        open(AppRoute.CrossDevice.path)
        await("手机B")
        // The ⋯ on 手机B's line, then the row actions it slides out.
        val y = nodes().first { textOf(it) == "手机B" }.boundsInRoot.center.y
        // The 更多操作 button vertically nearest the 手机B label belongs to that row.
        var more = nodes().filter { textOf(it) == "更多操作" }.minBy { abs(it.boundsInRoot.center.y - y) }
        // Climbs to the clickable ancestor; !! throws if the root is passed.
        while (more.config.getOrNull(SemanticsActions.OnClick) == null) more = more.parent!!
        more.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
        click("改名")
        type(-1, "书房平板")
        click("保存")
        await("书房平板")
        // The rename must reach the stub's record for phone-b.
        assertEquals("书房平板", s.stub.account("fay@example.com")!!.devices["phone-b"]!!.optString("name"))

        click("移除")
        await("移除这台设备？")
        // The second 移除 is the one in the confirmation dialog.
        click("移除")
        await("书房平板", gone = true)
        assertEquals(setOf("phone-a"), s.stub.account("fay@example.com")!!.devices.keys)
    }

    @Test
    fun aClipCopiedOnOneDeviceReachesTheOtherWhenPasteSyncIsOn() {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        beDevice("phone-a", "手机A")
        CrossDeviceClipSync.attach(ctx) { false }
        try {
            cm.setPrimaryClip(ClipData.newPlainText("", "不同步"))   // paste sync still off
            CrossDevicePastePref.setEnabled(ctx, true)
            cm.setPrimaryClip(ClipData.newPlainText("", "下午三点开会"))
            val clips = s.stub.account("fay@example.com")!!.clips
            val end = System.currentTimeMillis() + 10_000
            // clips is read under the stub's lock because it fills in from another thread; the
            // wait shares a ten-second deadline.
            while (synchronized(s.stub) { clips.isEmpty() }) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
            beDevice("phone-b", "手机B")
            while (CrossDeviceClipSync.latest.value?.content != "下午三点开会") {
                check(System.currentTimeMillis() < end) { "clip not synced: ${CrossDeviceClipSync.latest.value}" }
                // Acting as phone B, the test keeps calling onKeyboardShow until latest holds the
                // clip, under the same deadline.
                CrossDeviceClipSync.onKeyboardShow(ctx, isPassword = false)
                Thread.sleep(100)
            }
            assertEquals("phone-a", CrossDeviceClipSync.latest.value!!.fromDeviceId)
            // Only the clip copied after paste sync was enabled reached the account.
            assertEquals(listOf("下午三点开会"), clips.map { it.optString("content") })
        } finally {
            // detach runs even when a check fails.
            CrossDeviceClipSync.detach(ctx)
        }
    }

    @Test
    fun historySaveAsMarksTheReceivedFileSavedAndReportsAFailingTarget() {
        val bytes = "合同草稿".toByteArray()
        val tmp = File(ctx.cacheDir, "recv.tmp").apply { writeBytes(bytes) }
        // Seeds the history with an unsaved received file backed by tmp, as if it came from phone
        // B.
        TransferHistory.stashUnsaved(ctx, PendingTransfer("t1", "phone-b", "合同.docx", bytes.size.toLong(), "application/octet-stream", ""), tmp, "手机B")
        open(AppRoute.AirDropHistory.path)
        fun saveAs(dest: File) {
            await("合同.docx"); click("合同.docx")
            val ask = waitFor { shadowOf(a.get()).nextStartedActivityForResult }
            shadowOf(a.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dest)))
        }
        // The gone directory is never created, so the write fails: a toast other than 已保存 appears
        // and the entry stays 未保存.
        saveAs(File(ctx.cacheDir, "gone/合同.docx"))
        val shown = waitFor { ShadowToast.getTextOfLatestToast() }
        assertTrue(shown != "已保存")
        await("未保存")
        val dest = File(ctx.cacheDir, "合同.docx")
        saveAs(dest)
        await("已保存")
        assertArrayEquals(bytes, dest.readBytes())
        // The successful save marks the single entry DONE.
        assertEquals(TransferHistory.DONE, TransferHistory.all(ctx).single().status)
    }

    @Test
    fun aFileOverTheRelayLimitToADeviceOffTheWifiSaysWhyInsteadOfGoingToTheRelay() {
        beDevice("phone-b", "手机B")
        DeviceRegistry.ensureRegistered(ctx)
        beDevice("phone-a", "手机A")
        // 51 shl 20 is 51 MiB (53,477,376 bytes). With no LAN path to phone B, the page shows the
        // big-file hint instead of uploading.
        shared("录像.mp4", ByteArray(51 shl 20), "video/mp4")
        await("手机B")
        click("手机B")
        click("发送")
        await(LanSendPlan.bigFileHint("android"))
    }

    @Test
    fun aHistorySaveAsWhosePickerOutlivesARotationIsStillWritten() {
        val tmp = File(ctx.cacheDir, "recv.tmp").apply { writeText("草稿") }
        // The size 6 is the UTF-8 length of 草稿, two three-byte characters.
        TransferHistory.stashUnsaved(ctx, PendingTransfer("t1", "phone-b", "草稿.txt", 6, "text/plain", ""), tmp, "手机B")
        open(AppRoute.AirDropHistory.path)
        await("草稿.txt"); click("草稿.txt")
        val dest = File(ctx.cacheDir, "草稿.txt")
        answerThePickerAfterARotation(dest)
        await("已保存")
        assertEquals("草稿", dest.readText())
    }
}
