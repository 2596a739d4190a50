/*
 * Sends requests to the referral endpoints through AuthClient and turns the JSON replies into
 * referral data objects, filling absent fields with defaults. lookup, overview, bind and seen each
 * send one request, while parseOverview and parseBind do the mapping. bindNote, shareText and
 * monthDay build user-facing text from those results. lookup and seen discard failures, but
 * overview has no catch of its own, and neither does bind beyond its null-reply fallback.
 */
package com.sellatro.app.store

import org.json.JSONArray
import org.json.JSONObject

object ReferralClient {
    const val INVITE_CODE_NOTE = "填写好友的邀请码，登录后马上免费获得 30 天 Pro 会员"
    /** 首页拉取节流间隔：5 分钟 */
    const val HOME_THROTTLE_MS = 5 * 60 * 1000L
    @Volatile var enabledCache: Boolean = false
    @Volatile var homeCheckedAt: Long = 0L

    /**
     * isNull is true for a missing key and for JSON null, so both give an empty string instead of
     * the literal text null that optString returns for a JSON null.
     */
    private fun str(o: JSONObject, key: String): String =
        if (o.isNull(key)) "" else o.optString(key, "")

    /**
     * Missing sections fall back to defaults: absent rules or stats objects use the no-argument
     * constructors, and missing rule fields use fixed values such as 6000 for qualifyChars and 30
     * for rewardDays.
     */
    internal fun parseOverview(o: JSONObject): ReferralOverview {
        val rules = o.optJSONObject("rules")
        val stats = o.optJSONObject("stats")
        val friendsArr = o.optJSONArray("friends")
        val unseenArr = o.optJSONArray("unseen")
        val invitedByObj = o.optJSONObject("invitedBy")
        return ReferralOverview(
            enabled = o.optBoolean("enabled", false),
            code = str(o, "code"),
            link = str(o, "link"),
            rules = if (rules == null) ReferralRules() else ReferralRules(
                qualifyChars = rules.optInt("qualifyChars", 6000),
                rewardDays = rules.optInt("rewardDays", 30),
                inviteeRewardDays = rules.optInt("inviteeRewardDays", 30),
                friendsPerReward = rules.optInt("friendsPerReward", 3),
                yearlyCapRewards = rules.optInt("yearlyCapRewards", 12),
                bindWindowDays = rules.optInt("bindWindowDays", 7),
            ),
            stats = if (stats == null) ReferralStats() else ReferralStats(
                registered = stats.optInt("registered"),
                qualified = stats.optInt("qualified"),
                progress = stats.optInt("progress"),
                rewardedDays = stats.optInt("rewardedDays"),
                remainingThisYear = stats.optInt("remainingThisYear"),
            ),
            friends = (0 until (friendsArr?.length() ?: 0)).mapNotNull { i ->
                val f = friendsArr?.optJSONObject(i) ?: return@mapNotNull null
                // Array entries that are not objects are dropped by mapNotNull, and an empty or
                // missing status becomes pending.
                ReferralFriend(
                    id = str(f, "id"),
                    name = str(f, "name"),
                    boundAt = str(f, "boundAt"),
                    chars = f.optInt("chars"),
                    status = str(f, "status").ifEmpty { "pending" },
                    voidReason = str(f, "voidReason"),
                    qualifiedAt = str(f, "qualifiedAt"),
                    claimed = f.optBoolean("claimed", false),
                )
            },
            invitedBy = invitedByObj?.let {
                // invitedBy stays null when the reply has no invitedBy object, and its missing
                // numbers read as 0.
                ReferralInvitedBy(
                    name = str(it, "name"),
                    chars = it.optInt("chars"),
                    status = str(it, "status"),
                    rewardDays = it.optInt("rewardDays"),
                )
            },
            canBind = o.optBoolean("canBind", false),
            bindDeadline = str(o, "bindDeadline"),
            unseen = (0 until (unseenArr?.length() ?: 0)).mapNotNull { i ->
                val u = unseenArr?.optJSONObject(i) ?: return@mapNotNull null
                // Uses the same skip rule as friends, so entries that are not objects are dropped.
                ReferralUnseen(
                    id = str(u, "id"),
                    role = str(u, "role"),
                    friendName = str(u, "friendName"),
                    days = u.optInt("days"),
                )
            },
        )
    }

    /** 公开端点，不带 token。 */
    fun lookup(code: String): ReferralLookup? = runCatching {
        // The trimmed code is URL-encoded so spaces or symbols cannot break the query, and any
        // exception during the request or parsing makes lookup return null.
        val o = AuthClient.get("/v1/referrals/lookup?code=" + java.net.URLEncoder.encode(code.trim(), "UTF-8"), null)
        ReferralLookup(valid = o.optBoolean("valid", false), inviterName = str(o, "inviterName"))
    }.getOrNull()

    /**
     * Unlike lookup, there is no runCatching here, so any exception from the request or from
     * parsing reaches the caller.
     */
    fun overview(token: String): ReferralOverview =
        parseOverview(AuthClient.get("/v1/referrals/me", token, true))

    fun bind(token: String, code: String): ReferralBindResult {
        val body = org.json.JSONObject().put("code", code.trim())
        val o = AuthClient.post("/v1/referrals/bind", body, token, true)
        // A null reply becomes ok=false with an empty status and message, which bindNote turns
        // into its generic fill-in-later hint.
        return parseBind(o) ?: ReferralBindResult(ok = false)
    }

    internal fun parseBind(o: org.json.JSONObject?): ReferralBindResult? = if (o == null) null else ReferralBindResult(
        ok = o.optBoolean("ok", false),
        status = str(o, "status"),
        inviterName = str(o, "inviterName"),
        rewardDays = o.optInt("rewardDays", 0),
        code = str(o, "code"),
        message = str(o, "message"),
    )

    /**
     * For example, a success with an empty inviterName and rewardDays 0 names the inviter as 好友
     * and reports 30 days. A void status gets the same-device text, and any other failure shows
     * the server message or the fallback hint.
     */
    fun bindNote(r: ReferralBindResult?): String = when {
        r == null -> ""
        r.ok -> "已接受" + (r.inviterName.ifEmpty { "好友" }) + "的邀请，" + (if (r.rewardDays > 0) r.rewardDays else 30) + " 天 Pro 已到账"
        r.status == "void" -> "你和邀请人用的是同一台设备，这次邀请不计入奖励"
        else -> r.message.ifEmpty { "邀请码没绑上，可以稍后在首页「邀请好友」里补填" }
    }

    /**
     * The code and link are inserted verbatim, so empty values leave gaps in the text.
     */
    fun shareText(o: ReferralOverview): String =
        "我在用流声输入法，说话就能打字。用我的邀请码 " + o.code + " 注册，马上免费获得 30 天 Pro 会员：" + o.link

    fun seen(token: String, ids: List<String>) {
        // An empty token or id list skips the request, and request errors are discarded, so the
        // caller gets no feedback either way.
        if (token.isEmpty() || ids.isEmpty()) return
        runCatching {
            AuthClient.post("/v1/referrals/seen", org.json.JSONObject().put("ids", JSONArray(ids)), token)
        }
    }

    /**
     * Tries the ISO instant form first, then an offset date-time, and formats the month and day in
     * the device time zone. Input that neither parser accepts gives an empty string.
     */
    fun monthDay(iso: String): String = runCatching {
        val ins = runCatching { java.time.Instant.parse(iso) }
            .getOrElse { java.time.OffsetDateTime.parse(iso).toInstant() }
        val d = ins.atZone(java.time.ZoneId.systemDefault())
        "${d.monthValue}月${d.dayOfMonth}日"
    }.getOrDefault("")
}
