/*
 * Registers this device with the cross-device service and keeps it alive by heartbeat. It caches
 * two things in the voiceflow_xdev preferences: the peer device names, and the userId this device
 * was registered under. ensureRegistered needs a device ID from DeviceFingerprint and a non-empty
 * access token. Only a successful register call reaches publish, which rewrites both cached
 * values. isRegistered and deviceName only read that cache.
 */
package com.sellatro.app.store

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * 跨设备互传的远端设备注册 + 心跳，并把对端设备名缓存到本机。
 */
object DeviceRegistry {
    private const val TAG = "DeviceRegistry"

    // 优先用系统的 device_name（用户可改的设备名称），未设则回退 Build.MODEL。
    fun localName(ctx: Context): String {
        // Reading the setting may throw, so a failure is treated like an unset name.
        val n = runCatching { Settings.Global.getString(ctx.contentResolver, "device_name") }.getOrNull()?.trim().orEmpty()
        val name = if (n.isNotEmpty()) n else Build.MODEL?.trim().orEmpty()
        // Falls back from device_name to Build.MODEL, then to a fixed label. The result is capped
        // at NAME_MAX (64) characters.
        return name.ifEmpty { "我的安卓设备" }.take(NAME_MAX)
    }
    fun selfId(): String? = DeviceFingerprint.value()

    /** 设备页里展开着操作区的设备 id（进程内）。 */
    val expandedIds = MutableStateFlow<List<String>>(emptyList())

    // 本机已注册时所属账号的 userId。
    private const val K_SELF_USER = "selfUser"
    private const val K_NAMES = "names"
    private const val NAME_MAX = 64

    // 串行单 worker，异步执行注册。
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "xdev-registry").apply { isDaemon = true }
    }

    /** 异步入口：在后台线程执行 [ensureRegistered]。 */
    fun registerAsync(ctx: Context) {
        val app = ctx.applicationContext
        // The task captures only the application context. The single worker thread runs queued
        // registrations one at a time.
        worker.execute { ensureRegistered(app) }
    }

    /** 已登录且设备id可用 → 注册。未登录 / 无设备id 返回 null。
     *  返回远端设备表；注册失败则为 null。 */
    fun ensureRegistered(ctx: Context): List<XDevice>? {
        val a = AccountStore.get(ctx)
        // Without a device ID or a token, it returns null before any network call, and the cache
        // stays as it was.
        val id = selfId() ?: return null
        if (a.accessToken.isEmpty()) return null
        val list = try {
            CrossDeviceApi.register(a.accessToken, id, localName(ctx))
        } catch (e: Throwable) {
            Log.w(TAG, "register fail: ${e.message}"); return null
        }
        // Reached only on success. A failed register leaves the old names and the old selfUser
        // mark in place.
        publish(ctx, a.userId, id, list)
        return list
    }

    /** 续命心跳；返回远端设备表，失败为 null。 */
    fun heartbeat(ctx: Context): List<XDevice>? {
        val token = AccountStore.token(ctx); val id = selfId() ?: return null
        if (token.isEmpty()) return null
        // The heartbeat result is returned but not published, so the cached names change only on
        // register.
        return try { CrossDeviceApi.heartbeat(token, id) } catch (e: Throwable) { null }
    }

    /** 本机是否已为**当前账号**注册。账号变了（userId 不符）或从未注册 → false。 */
    fun isRegistered(ctx: Context): Boolean {
        val user = AccountStore.get(ctx).userId
        // An empty current userId always counts as unregistered, even if a mark is stored.
        return user.isNotEmpty() && prefs(ctx).getString(K_SELF_USER, null) == user
    }

    /** 清除本机注册标记。 */
    fun forgetSelf(ctx: Context) {
        prefs(ctx).edit().remove(K_SELF_USER).apply()
    }

    /** 从本机缓存读对端设备名；无则 "". */
    fun deviceName(ctx: Context, deviceId: String): String =
        try { JSONObject(prefs(ctx).getString(K_NAMES, "{}") ?: "").optString(deviceId) } catch (e: Throwable) { "" }

    /**
     * This is the same preferences file CrossDevicePastePref uses; names and selfUser sit beside
     * pasteOn.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("voiceflow_xdev", Context.MODE_PRIVATE)

    fun publish(ctx: Context, userId: String, self: String, list: List<XDevice>) {
        val names = JSONObject()
        // Skips this device and any device with an empty name. A later duplicate deviceId
        // overwrites the earlier entry.
        list.filter { it.deviceId != self && it.name.isNotEmpty() }.forEach { names.put(it.deviceId, it.name) }
        prefs(ctx).edit().apply {
            // 对端名集合按本次返回的设备表整体重建。
            putString(K_NAMES, names.toString())
            // 本机仍在返回的设备表里才记为已注册。
            if (userId.isNotEmpty() && list.any { it.deviceId == self }) putString(K_SELF_USER, userId)
            else remove(K_SELF_USER)
            // The name map and the selfUser change are saved in one edit.
            apply()
        }
    }
}
