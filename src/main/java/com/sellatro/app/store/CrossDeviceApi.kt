package com.sellatro.app.store

import android.net.Uri
import org.json.JSONObject

/**
 * 跨设备设备表接口：注册、心跳、列表、改名、移除。走 [AuthClient] 的 Bearer + 设备头，
 * 每个会改动设备表的调用都回传账号下最新的设备表 `{devices:[{deviceId, platform, name, online}]}`。
 */
object CrossDeviceApi {

    fun register(token: String, deviceId: String, name: String): List<XDevice> = parse(
        AuthClient.post(
            "/v1/devices",
            JSONObject().put("deviceId", deviceId).put("name", name).put("platform", "android"),
            token,
        )
    )

    fun heartbeat(token: String, deviceId: String): List<XDevice> =
        parse(AuthClient.post("/v1/devices/${Uri.encode(deviceId)}/heartbeat", JSONObject(), token))

    fun list(token: String): List<XDevice> = parse(AuthClient.get("/v1/devices", token))

    fun rename(token: String, deviceId: String, name: String) {
        AuthClient.post("/v1/devices/${Uri.encode(deviceId)}/rename", JSONObject().put("name", name), token)
    }

    fun remove(token: String, deviceId: String) {
        AuthClient.delete("/v1/devices/${Uri.encode(deviceId)}", token)
    }

    /** Entries without a deviceId are skipped; a missing list reads as empty. */
    internal fun parse(o: JSONObject): List<XDevice> {
        val arr = o.optJSONArray("devices") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val d = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = d.optString("deviceId")
            if (id.isEmpty()) null
            else XDevice(id, d.optString("platform"), d.optString("name"), d.optBoolean("online", false))
        }
    }
}
