package com.sellatro.app.store

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * 跨设备粘贴的剪贴板同步（输入法侧）：开关开着且已登录时，本机剪贴板的新文字上传到账号；
 * 每次弹出键盘拉一次其他设备最近的一条，放进 [latest] 供键盘的「跨设备粘贴」取用。
 * 密码框里既不上传也不拉取。
 */
object CrossDeviceClipSync {
    private const val TAG = "CrossDeviceClipSync"

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "xdev-clip").apply { isDaemon = true }
    }

    private var listener: ClipboardManager.OnPrimaryClipChangedListener? = null

    private val latestFlow = MutableStateFlow<XClip?>(null)
    val latest: StateFlow<XClip?> = latestFlow

    private fun ready(ctx: Context): Boolean =
        CrossDevicePastePref.enabled(ctx) && AccountStore.isLoggedIn(ctx) && DeviceRegistry.selfId() != null

    /** 监听本机剪贴板；[isPassword] 在每次变化时读当前输入框。 */
    fun attach(service: Context, isPassword: () -> Boolean) {
        val app = service.applicationContext
        val cm = app.getSystemService(ClipboardManager::class.java) ?: return
        detach(service)
        val l = ClipboardManager.OnPrimaryClipChangedListener {
            if (isPassword() || !ready(app)) return@OnPrimaryClipChangedListener
            val clip = cm.primaryClip?.takeIf { it.itemCount > 0 } ?: return@OnPrimaryClipChangedListener
            val text = clip.getItemAt(0).coerceToText(app)?.toString().orEmpty()
            if (text.isNotBlank()) worker.execute { push(app, text) }
        }
        cm.addPrimaryClipChangedListener(l)
        listener = l
    }

    fun onKeyboardShow(ctx: Context, isPassword: Boolean) {
        val app = ctx.applicationContext
        if (isPassword || !ready(app)) return
        worker.execute { pull(app) }
    }

    fun detach(service: Context) {
        val l = listener ?: return
        service.applicationContext.getSystemService(ClipboardManager::class.java)?.removePrimaryClipChangedListener(l)
        listener = null
    }

    private fun push(ctx: Context, text: String) {
        val self = DeviceRegistry.selfId() ?: return
        runCatching {
            AuthClient.post("/v1/clips", JSONObject().put("deviceId", self).put("content", text), AccountStore.token(ctx))
        }.onFailure { Log.w(TAG, "push fail: ${it.javaClass.simpleName}") }
    }

    /** 拉其他设备最近的一条 `{clip:{content, fromDeviceId, createdAtMs}}`；没有时保留旧值。 */
    private fun pull(ctx: Context) {
        val self = DeviceRegistry.selfId() ?: return
        runCatching {
            val o = AuthClient.get("/v1/clips/latest?deviceId=${Uri.encode(self)}", AccountStore.token(ctx))
            o.optJSONObject("clip")?.let { c ->
                val content = c.optString("content")
                if (content.isNotEmpty() && c.optString("fromDeviceId") != self) {
                    latestFlow.value = XClip(content, c.optString("fromDeviceId"), c.optLong("createdAtMs"))
                }
            }
        }.onFailure { Log.w(TAG, "pull fail: ${it.javaClass.simpleName}") }
    }
}
