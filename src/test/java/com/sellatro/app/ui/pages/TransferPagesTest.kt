package com.sellatro.app.ui.pages

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.sellatro.app.MainActivity
import com.sellatro.app.store.CrossDeviceClipSync
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.StubSession
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.ui.AppRoute
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * The transfer pages from MainActivity against the in-process stub; one process plays two devices
 * of one account by switching its ANDROID_ID (and name) between them.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class TransferPagesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var s: StubSession
    private val opened = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        s = StubSession(ctx)
        PrivacyPolicyConsent.markAccepted(ctx)
        OnboardingPref.setDone(ctx, true)
        s.signIn("fay@example.com")
    }

    @After
    fun tearDown() {
        opened.forEach { it.pause().stop().destroy() }
        s.close()
    }

    private fun beDevice(id: String, name: String) {
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, id)
        Settings.Global.putString(ctx.contentResolver, "device_name", name)
        DeviceFingerprint.init(ctx)
    }

    private fun launch(intent: Intent): Activity {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }
        await(c.get(), "累计说话")
        c.newIntent(intent)
        idle()
        return c.get()
    }

    private fun route(r: AppRoute) = launch(Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, r.path))

    private fun shared(name: String, bytes: ByteArray, mime: String): Activity {
        // A content Uri, as a sharing app hands over; the app's own FileProvider serves it.
        val f = File(ctx.cacheDir, "update/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return launch(Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)))
    }

    // ── the Compose tree of an activity and of the dialogs over it ──
    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun composeRoot(v: View): RootForTest? = when (v) {
        is RootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(a: Activity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        val windows = listOf(a.window) + ShadowDialog.getShownDialogs().filter { it.isShowing && it.ownerActivity in listOf(null, a) }.map { it.window!! }
        windows.mapNotNull { composeRoot(it.decorView) }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    private fun shows(a: Activity, text: String) = nodes(a).any { textOf(it).contains(text) }

    private fun await(a: Activity, text: String, gone: Boolean = false) {
        val end = System.currentTimeMillis() + 15_000
        while (shows(a, text) == gone) {
            check(System.currentTimeMillis() < end) { "「$text」 ${if (gone) "still" else "not"} shown: " + nodes(a).map(::textOf).filter { it.isNotBlank() } }
            idle(50)
        }
    }

    private fun click(a: Activity, text: String, last: Boolean = false) {
        val hits = nodes(a).filter { textOf(it) == text }.ifEmpty { nodes(a).filter { textOf(it).contains(text) } }
        click(if (last) hits.last() else hits.first())
    }

    private fun click(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(a: Activity, text: String) {
        nodes(a).last { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    @Test
    fun relayUploadReachesTheOtherDevicesInboxIsSavedAndShowsInHistory() {
        beDevice("phone-b", "手机B")
        DeviceRegistry.ensureRegistered(ctx)
        beDevice("phone-a", "手机A")
        val bytes = ByteArray(70_000) { (it % 251).toByte() }
        val send = shared("报告.pdf", bytes, "application/pdf")
        await(send, "手机B")
        click(send, "手机B")
        click(send, "发送")
        await(send, "已经服务器发送")

        beDevice("phone-b", "手机B")
        val inbox = route(AppRoute.AirDropInbox)
        await(inbox, "报告.pdf")
        click(inbox, "保存")
        // The save-as picker answers with a file of ours.
        val dest = File(ctx.cacheDir, "saved.pdf")
        val end = System.currentTimeMillis() + 15_000
        var ask = shadowOf(inbox).nextStartedActivityForResult
        while (ask == null) { check(System.currentTimeMillis() < end); idle(50); ask = shadowOf(inbox).nextStartedActivityForResult }
        shadowOf(inbox).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dest)))
        await(inbox, "打开")
        assertArrayEquals(bytes, dest.readBytes())
        val until = System.currentTimeMillis() + 10_000
        while (FileTransfer.list(ctx).isNotEmpty()) { check(System.currentTimeMillis() < until) { "still on the relay" }; idle(100) }

        click(inbox, "传送历史")
        await(inbox, "已保存")
        click(inbox, "清空")
        click(inbox, "清空", last = true)
        await(inbox, "报告.pdf", gone = true)
        assertTrue(TransferHistory.all(ctx).isEmpty())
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
            while (synchronized(s.stub) { clips.isEmpty() }) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
            beDevice("phone-b", "手机B")
            while (CrossDeviceClipSync.latest.value?.content != "下午三点开会") {
                check(System.currentTimeMillis() < end) { "clip not synced: ${CrossDeviceClipSync.latest.value}" }
                CrossDeviceClipSync.onKeyboardShow(ctx, isPassword = false)
                Thread.sleep(100)
            }
            assertEquals("phone-a", CrossDeviceClipSync.latest.value!!.fromDeviceId)
            assertEquals(listOf("下午三点开会"), clips.map { it.optString("content") })
        } finally {
            CrossDeviceClipSync.detach(ctx)
        }
    }
}
