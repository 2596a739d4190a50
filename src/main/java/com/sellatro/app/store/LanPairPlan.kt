/*
 * Pure helpers for LAN pairing: building and parsing the QR deep link that carries an opaque pair
 * code, building JSON request bodies, reading server replies, and handling six-digit codes. A
 * scanned string goes through pairCode, which uses queryParam. A code reply goes through code, and
 * shouldRefresh then decides when to fetch a new code. On the digit path, a Digits holder checks
 * input with sameDigits and swaps its digits after MAX_WRONG misses. pairQueryHead builds the
 * lookup request and pairCodeOf reads its reply. The only shared state is rng.
 */
package com.sellatro.app.store

import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale

import org.json.JSONObject

/**
 * 局域网配对的纯逻辑：二维码串的拼装与解析、请求体、数字码的生成、比对与查询。
 */
object LanPairPlan {

    /** 配对深度链接的 host。 */
    const val HOST = "recv"

    /**
     * 配对深度链接的 scheme：`liushengai://recv?c=<code>`，host=[HOST]，code 是 opaque 配对码。
     */
    const val SCHEME = "liushengai"

    /** 拼二维码串：`liushengai://recv?c=<code>`。 */
    fun qrString(code: String): String = "$SCHEME://$HOST?c=$code"

    /**
     * 从扫码拿到的串里摘出 opaque 配对码；不是本 app 的配对串 → null。
     * 前缀 `scheme://host` 不区分大小写，其后须接 `?` 或 `/?`；用 `substringAfter('?')` 取查询，
     * 再由 [queryParam] 取 `c`。码为空或超过 512 字符 → null。
     */
    fun pairCode(text: String): String? {
        val t = text.trim()
        // Only the comparison copy is lowercased, so the code keeps its case; the prefix is ASCII,
        // so the next substring cuts at the same index.
        if (!t.lowercase().startsWith("$SCHEME://$HOST")) return null
        val rest = t.substring("$SCHEME://$HOST".length)
        // Rejects a longer host that merely starts with the expected one, such as recvx.
        if (!rest.startsWith("?") && !rest.startsWith("/?")) return null
        // Splits at the first '?', so any later '?' stays inside the query.
        val query = rest.substringAfter('?')
        val c = queryParam(query, "c")
        // For example, "?c=" yields an empty value and returns null.
        return c?.takeIf { it.isNotEmpty() && it.length <= 512 }
    }

    /**
     * Used as the request target in pairQueryHead.
     */
    const val PAIR_PATH = "/v1/lan/pair"
    /** 码的剩余时间不多于此值即应刷新（见 [shouldRefresh]）。 */
    const val REFRESH_LEAD_MS = 30_000L

    const val NOT_FOUND_MSG = "没找到对方：请确认连着同一个 Wi-Fi，且对方停在流声的「接收文件」页"
    const val INVALID_CODE_MSG = "二维码已过期，请让对方刷新后重扫"
    const val SELF_CODE_MSG = "这是本机的二维码"

    /** 配对请求体。 */
    fun pairBody(deviceId: String): JSONObject = JSONObject().put("deviceId", deviceId)

    /** 用配对码换 ticket 的请求体。 */
    fun ticketBody(deviceId: String, pairCode: String): JSONObject =
        JSONObject().put("deviceId", deviceId).put("pairCode", pairCode)

    /** 用配对码换回的 ticket 及对端信息。 */
    data class Resolution(
        val ticket: String,
        val toDeviceId: String,
        val toName: String,
        val crossAccount: Boolean,
    )

    /** 解析 ticket 回包；缺 ticket 或 toDeviceId → null。 */
    fun resolution(o: JSONObject): Resolution? {
        // optString gives "" for an absent key, so a missing field and an empty one both fail the
        // check.
        val ticket = o.optString("ticket")
        val to = o.optString("toDeviceId")
        if (ticket.isEmpty() || to.isEmpty()) return null
        // toName may be empty; crossAccount defaults to false.
        return Resolution(ticket, to, o.optString("toName"), o.optBoolean("crossAccount", false))
    }

    /** 取出配对码及其过期时间；码为空或缺 expiresAt → null。 */
    fun code(o: JSONObject): Pair<String, Long>? {
        val c = o.optString("code")
        // has() is needed because optLong returns 0 for a missing key, which would look long
        // expired.
        if (c.isEmpty() || !o.has("expiresAt")) return null
        return c to o.optLong("expiresAt")
    }

    /**
     * With expiresAt 100_000, refresh starts at now 70_000 (true), not at 69_999 (false); it also
     * stays true after expiry.
     */
    fun shouldRefresh(expiresAt: Long, nowMs: Long): Boolean = nowMs >= expiresAt - REFRESH_LEAD_MS

    /** 跨账号（crossAccount=true）时返回对端的"账号 的 设备"显示串（带"其他账号"后缀）；非跨账号→null。 */
    fun crossPeer(o: JSONObject): String? {
        if (!o.optBoolean("crossAccount", false)) return null
        val device = o.optString("fromName").trim()
        val account = o.optString("fromAccount").trim()
        // Falls back from both names, to the account alone, to the device alone, to a generic
        // placeholder.
        val who = when {
            account.isNotEmpty() && device.isNotEmpty() -> "$account 的 $device"
            account.isNotEmpty() -> account
            device.isNotEmpty() -> device
            else -> "其他用户"
        }
        // The suffix is added in every branch.
        return "$who（其他账号）"
    }

    /** 只保留数字字符；结果不是 6 位 → null。 */
    fun normalizeDigits(text: String): String? {
        // Only ASCII digits survive, so "123 456" becomes "123456", while "12-34-56-7" has seven
        // digits and returns null.
        val digits = text.filter { it in '0'..'9' }
        return digits.takeIf { it.length == 6 }
    }

    /**
     * "123456" becomes "123 456"; any other length is returned unchanged.
     */
    fun formatDigits(d: String): String =
        if (d.length == 6) "${d.substring(0, 3)} ${d.substring(3)}" else d

    /** 6 位数字码，由 [SecureRandom] 生成。 */
    fun randomDigits(): String = String.format(Locale.US, "%06d", rng.nextInt(1_000_000))

    /** 逐字节异或比较，耗时与内容无关。 */
    fun sameDigits(a: String, b: String): Boolean {
        val left = a.toByteArray(Charsets.US_ASCII)
        val right = b.toByteArray(Charsets.US_ASCII)
        // Only a length mismatch exits early; equal lengths always scan every byte.
        if (left.size != right.size) return false
        var diff = 0
        // OR keeps any differing bit, so diff stays 0 only if every byte matches.
        for (i in left.indices) diff = diff or (left[i].toInt() xor right[i].toInt())
        return diff == 0
    }

    /** 按数字码查询配对码的 HTTP 请求头。 */
    fun pairQueryHead(from: String, digits: String): ByteArray =
        ("GET $PAIR_PATH?n=$digits HTTP/1.1\r\n" +
            "Host: voiceflow.local\r\n" +
            "X-VF-From: $from\r\n" +
            "Connection: close\r\n\r\n")
            .toByteArray(Charsets.UTF_8)

    /**
     * Returns null for a non-200 status, a body that isn't JSON, or a code that is empty or longer
     * than 512, the same limit pairCode uses.
     */
    fun pairCodeOf(status: Int, body: ByteArray): String? {
        if (status != 200) return null
        val o = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull() ?: return null
        return o.optString("code").takeIf { it.isNotEmpty() && it.length <= 512 }
    }

    /**
     * Shared by every randomDigits call.
     */
    private val rng = SecureRandom()

    sealed class Answer {
        // Carries no data, so a wrong guess reveals nothing about the current digits.
        object Wrong : Answer()
        data class Ok(val pairCode: String) : Answer()
    }

    /**
     * 数字码配对的状态：一组数字对应一个 opaque [pairCode]，
     * 连续输错 [MAX_WRONG] 次后换一组数字。
     */
    class Digits(
        var digits: String,
        val pairCode: String,
        var wrong: Int = 0,
    ) {
        /**
         * next supplies replacement digits and defaults to randomDigits.
         */
        fun answer(n: String, next: () -> String = ::randomDigits): Answer {
            if (sameDigits(n, digits)) {
                // A match resets the miss count.
                wrong = 0
                return Answer.Ok(pairCode)
            }
            wrong++
            if (wrong >= MAX_WRONG) {
                digits = next()
                wrong = 0
            }
            return Answer.Wrong
        }
    }

    const val MAX_WRONG = 5
    const val BAD_DIGITS_MSG = "请输入 6 位数字码"
    const val DIGITS_NOT_FOUND_MSG =
        "没找到：请核对数字码，确认两台设备连着同一个 Wi‑Fi，且对方停在流声的「接收文件」页"

    /**
     * 按 '&' 分对、按 '=' 分键值，取第一个键为 [name] 的值（无 '=' 时值为空串）；
     * [URLDecoder] 前把 '+' 转成 %2B，使 '+' 保持原样。解码失败或没有该键 → null。
     */
    fun queryParam(query: String, name: String): String? {
        // For "c=a%20b+c&c=x", the first c wins and decodes to "a b+c".
        for (pair in query.split('&')) {
            val i = pair.indexOf('=')
            // A pair with no '=' uses the whole pair as the key.
            val key = if (i < 0) pair else pair.substring(0, i)
            if (key != name) continue
            val value = if (i < 0) "" else pair.substring(i + 1)
            // Malformed escapes such as "%zz" make URLDecoder throw, which returns null.
            return runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }
                .getOrNull()
        }
        return null
    }
}
