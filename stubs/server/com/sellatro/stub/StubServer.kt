// Stand-in for the product's API server (and the fixed hosts the app names), for tests and local
// runs only: it is not the real service. It listens on 127.0.0.1, keeps every account's state in
// memory and answers each endpoint the app's clients call with the fields they read. Sign-in sends
// no mail (it prints the code it made), billing answers the free unpaid tier, speech and text
// endpoints compute their answers from what they receive (StubSpeech.kt), and the fixed hosts are
// served from StubStatic.kt. Start it in-process with StubServer.start(), or standalone with main().
package com.sellatro.stub

import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer(
    /** versionCode of the release the update feed offers. */
    val release: Int = com.sellatro.app.BuildConfig.VERSION_CODE + 1,
) : Dispatcher() {
    private val web = MockWebServer()
    private val random = SecureRandom()

    /** dictVersion of the dictionary pack the CDN offers (the app bundles 1); a test may raise it. */
    @Volatile var dictVersion = 1

    /** version of the hot-word pack the CDN offers (0: none, the manifest is refused); a test may change it. */
    @Volatile var hotVersion = 1

    /** Set by a test: the pack's manifest then names a sha256 that its table's bytes don't have. */
    @Volatile var dictShaBroken = false

    /** The server's clock (ms); a test may move it to mint tokens in the past. */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    /** http://127.0.0.1:port, no trailing slash; valid after [listen]. */
    lateinit var baseUrl: String
        private set

    class Account(val id: String, var email: String, val createdAt: Long) {
        /** Billing is not rebuilt: every account is on the free tier unless a test sets it. */
        var tier = "free"
        var status = "active"
        var expiresAt: String? = null
        val usedSecByDay = HashMap<String, Int>()
        val usedCharsByWeek = HashMap<String, Int>()
        val prefs = JSONObject()
        val profile = StubProfile()
        val feedback = ArrayList<JSONObject>()
        val devices = LinkedHashMap<String, JSONObject>()
        val reports = HashSet<String>()
        val referralCode = id.takeLast(6).uppercase()
        var invitedBy: Account? = null
        val friends = ArrayList<Account>()
        val clips = ArrayList<JSONObject>()
    }

    private class Token(val account: Account, val issuedAt: Long)
    private class Code(val code: String, val purpose: String, val expiresAt: Long, var tries: Int = 0)
    private class Transfer(
        val id: String, val account: Account, val from: String, val to: String,
        val filename: String, val mime: String, val bytes: ByteArray, val createdAt: Long,
    )
    private class Ticket(val from: String, val to: String, val sender: Account, val receiver: Account,
                         val fromName: String, val nonce: String, val expiresAt: Long)
    private class PairCode(val account: Account, val deviceId: String, val expiresAt: Long)

    private val accounts = LinkedHashMap<String, Account>()   // by email
    private val tokens = HashMap<String, Token>()
    private val codes = HashMap<String, Code>()               // by email
    private val transfers = LinkedHashMap<String, Transfer>()
    private val tickets = HashMap<String, Ticket>()
    private val pairCodes = HashMap<String, PairCode>()
    /** Devices that already signed in once; a second account on one device gets trialDeviceUsed. */
    private val deviceFirstAccount = HashMap<String, String>()
    internal val speech = StubSpeech(this)
    private val static = StubStatic(this)

    /** The sign-in code last made for [email] (what a mail would have carried). */
    fun codeSentTo(email: String): String? = synchronized(this) { codes[email.trim().lowercase()]?.code }

    /** The account of [email], if it signed in. */
    fun account(email: String): Account? = synchronized(this) { accounts[email.trim().lowercase()] }

    fun listen(): StubServer {
        web.dispatcher = this
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${web.port}"
        return this
    }

    fun stop() = web.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "BAD_REQUEST", "bad request line")
        var segments = url.pathSegments
        // A fixed host reached through the app's CDN setting arrives as /<host>/<its path>.
        if (segments.firstOrNull()?.contains('.') == true) segments = segments.drop(1)
        val path = "/" + segments.joinToString("/")
        return try {
            speech.route(request, path) ?: static.route(request, path)
                ?: synchronized(this) { route(request.method.orEmpty(), path, url, request) }
        } catch (h: Halt) {
            h.response
        } catch (e: Exception) {
            error(400, "BAD_REQUEST", e.message ?: e.javaClass.simpleName)
        }
    }

    /** Ends a request early with [response]. */
    internal class Halt(val response: MockResponse) : Exception()

    private fun route(method: String, path: String, url: HttpUrl, req: RecordedRequest): MockResponse {
        val p = path.split('/').drop(1)   // ["v1", ...]
        fun body() = bodyOf(req)
        return when {
            method == "POST" && path == "/v1/auth/email/send-code" -> sendCode(body())
            method == "POST" && path == "/v1/auth/email/verify" -> verify(body(), req)
            method == "POST" && path == "/v1/auth/refresh" -> refresh(req)
            method == "POST" && path == "/v1/desktop/send-link" -> {
                val a = auth(req)
                println("[stub] desktop link for ${a.email} (no mail sent)")
                ok(JSONObject().put("email", a.email))
            }
            path == "/v1/feedback" && method == "POST" -> feedback(body(), req)
            path == "/v1/feedback/mine" -> {
                val a = auth(req)
                val unread = a.feedback.count { it.optString("reply").isNotEmpty() && it.optString("readAt").isEmpty() }
                ok(JSONObject().put("feedback", JSONArray(a.feedback)).put("unread", unread))
            }
            path == "/v1/feedback/read" -> {
                val a = auth(req)
                a.feedback.filter { it.optString("reply").isNotEmpty() && it.optString("readAt").isEmpty() }
                    .forEach { it.put("readAt", iso(clock())) }
                ok(JSONObject())
            }
            path == "/v1/feedback/delete" -> {
                val a = auth(req)
                val id = body().optString("id")
                if (!a.feedback.removeIf { it.optString("id") == id }) throw Halt(error(404, "NOT_FOUND", "反馈不存在"))
                ok(JSONObject())
            }
            path == "/v1/quota" -> ok(quota(auth(req)))
            path == "/v1/entitlement" -> ok(entitlement(auth(req)))
            path == "/v1/prefs" -> {
                val a = auth(req)
                if (method == "POST") body().let { b -> b.keys().forEach { a.prefs.put(it, b.get(it)) } }
                ok(JSONObject().put("polishFormat", a.prefs.optString("polishFormat", "newline"))
                    .put("zhVariant", a.prefs.optString("zhVariant", "zh-CN"))
                    .put("enVariant", a.prefs.optString("enVariant", "en-US"))
                    .apply { a.prefs.keys().forEach { put(it, a.prefs.get(it)) } })
            }
            path == "/v1/profile" -> {
                val a = auth(req)
                if (method == "POST") a.profile.push(body().optJSONObject("data") ?: JSONObject(), iso(clock()))
                ok(a.profile.toJson())
            }
            path == "/v1/products" -> ok(JSONObject().put("products", JSONArray(PRODUCTS.map { (code, amount) ->
                JSONObject().put("productCode", code).put("amountCny", amount)
            })))
            path == "/v1/cards" && method == "GET" -> { auth(req); ok(JSONObject().put("cards", JSONArray())) }
            p.getOrNull(1) == "cards" -> {
                auth(req)
                // No cards are ever issued here, so every code and id is unknown.
                if (path == "/v1/cards/redeem") error(400, "CARD_INVALID", "兑换码无效或已被使用")
                else error(404, "CARD_NOT_FOUND", "次卡不存在")
            }
            path == "/v1/referrals/lookup" -> {
                val inviter = byReferral(url.queryParameter("code").orEmpty())
                ok(JSONObject().put("valid", inviter != null).put("inviterName", inviter?.let(::nameOf) ?: ""))
            }
            path == "/v1/referrals/me" -> ok(referrals(auth(req)))
            path == "/v1/referrals/bind" -> ok(bind(auth(req), body().optString("code"), deviceOf(req)))
            path == "/v1/referrals/seen" -> { auth(req); ok(JSONObject()) }
            path == "/v1/dictations/report" -> {
                val a = auth(req)
                val b = body()
                // A repeated eventId is the same dictation: stored once.
                a.reports.add(b.optString("eventId"))
                ok(JSONObject().put("ok", true))
            }
            path == "/v1/transfers" && method == "POST" -> upload(auth(req), req)
            path == "/v1/transfers" && method == "GET" -> {
                val a = auth(req)
                val self = url.queryParameter("deviceId").orEmpty()
                ok(JSONObject().put("items", JSONArray(transfers.values.filter { it.account == a && it.to == self }.map {
                    JSONObject().put("id", it.id).put("fromDeviceId", it.from).put("filename", it.filename)
                        .put("size", it.bytes.size).put("mime", it.mime).put("createdAt", iso(it.createdAt))
                })))
            }
            path == "/v1/transfers/lan-ticket" -> lanTicket(auth(req), body())
            path == "/v1/transfers/lan-pair" -> {
                val a = auth(req)
                val code = randomId(32)
                val expiresAt = clock() + PAIR_TTL_MS
                pairCodes[code] = PairCode(a, body().optString("deviceId"), expiresAt)
                ok(JSONObject().put("code", code).put("expiresAt", expiresAt))
            }
            path == "/v1/transfers/lan-ticket/verify" -> lanVerify(auth(req), body())
            p.getOrNull(1) == "transfers" && p.size >= 3 -> {
                val a = auth(req)
                val t = transfers[p[2]]?.takeIf { it.account == a }
                    ?: throw Halt(error(404, "NOT_FOUND", "文件已被取走或已过期"))
                val self = url.queryParameter("deviceId").orEmpty()
                if (self != t.to && self != t.from) throw Halt(error(403, "FORBIDDEN", "不是发给本设备的文件"))
                when {
                    p.getOrNull(3) == "content" -> MockResponse().setHeader("Content-Type", t.mime)
                        .setBody(Buffer().write(t.bytes))
                    method == "DELETE" -> { transfers.remove(t.id); ok(JSONObject()) }
                    else -> error(405, "METHOD", "method not allowed")
                }
            }
            p.getOrNull(1) == "devices" -> devices(method, p, auth(req), req)
            path == "/v1/clips" && method == "POST" -> {
                val b = body()
                auth(req).clips.add(JSONObject().put("content", b.optString("content"))
                    .put("fromDeviceId", b.optString("deviceId")).put("createdAtMs", clock()))
                ok(JSONObject().put("ok", true))
            }
            path == "/v1/clips/latest" -> {
                val self = url.queryParameter("deviceId").orEmpty()
                ok(JSONObject().put("clip", auth(req).clips.lastOrNull { it.optString("fromDeviceId") != self } ?: JSONObject.NULL))
            }
            else -> error(404, "NOT_FOUND", "no such endpoint: $method $path")
        }
    }

    // ─── sign-in ───

    private fun sendCode(b: JSONObject): MockResponse {
        val email = b.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) return error(400, "INVALID_EMAIL", "邮箱格式不正确")
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[email] = Code(code, b.optString("purpose", "login"), clock() + CODE_TTL_MS)
        println("[stub] ${b.optString("purpose", "login")} code for $email: $code (no mail sent)")
        return ok(JSONObject().put("ok", true))
    }

    private fun verify(b: JSONObject, req: RecordedRequest): MockResponse {
        val email = b.optString("email").trim().lowercase()
        val purpose = b.optString("purpose", "login")
        val c = codes[email]
        if (c == null || c.purpose != purpose || clock() > c.expiresAt) {
            return error(400, "CODE_EXPIRED", "验证码已失效，请重新获取")
        }
        if (b.optString("code").trim() != c.code) {
            // After five wrong tries the code is spent and a new one must be asked for.
            if (++c.tries >= 5) codes.remove(email)
            return error(400, "INVALID_CODE", "验证码错误")
        }
        codes.remove(email)
        if (purpose == "bind") {
            val a = auth(req)
            if (accounts[email].let { it != null && it != a }) return error(409, "EMAIL_TAKEN", "该邮箱已绑定其他账号")
            accounts.remove(a.email)
            a.email = email
            accounts[email] = a
            return ok(JSONObject().put("accessToken", mint(a)))
        }
        val a = accounts.getOrPut(email) { Account("u_" + randomId(12), email, clock()) }
        val device = deviceOf(req)
        val trialUsed = device.isNotEmpty() && deviceFirstAccount.getOrPut(device) { a.id } != a.id
        val o = JSONObject().put("accessToken", mint(a))
            .put("user", JSONObject().put("id", a.id).put("primaryEmail", a.email))
            .put("entitlement", entitlement(a).put("trialDeviceUsed", trialUsed))
        val invite = b.optString("inviteCode").trim()
        if (invite.isNotEmpty()) o.put("referral", bind(a, invite, device))
        return ok(o)
    }

    private fun refresh(req: RecordedRequest): MockResponse {
        val t = tokens[bearer(req)]
        // A token can be traded for a new one until a week past its life; after that the session is dead.
        if (t == null || clock() - t.issuedAt >= TOKEN_TTL_MS + REFRESH_GRACE_MS) {
            return error(401, "UNAUTHORIZED", "登录已过期，请重新登录")
        }
        return ok(JSONObject().put("accessToken", mint(t.account)))
    }

    private fun mint(a: Account): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(JSONObject().put("sub", a.id).put("iat", clock() / 1000)
            .put("jti", randomId(8)).toString().toByteArray())
        val token = "$head.$body.${randomId(16)}"
        tokens[token] = Token(a, clock() / 1000 * 1000)
        return token
    }

    private fun bearer(req: RecordedRequest): String =
        req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    /** The account of the request's token; a missing, unknown or expired one ends it with 401. */
    internal fun auth(req: RecordedRequest): Account {
        val t = tokens[bearer(req)]
        if (t == null || clock() - t.issuedAt >= TOKEN_TTL_MS) {
            throw Halt(error(401, "UNAUTHORIZED", "登录已过期，请重新登录"))
        }
        return t.account
    }

    private fun deviceOf(req: RecordedRequest): String = req.getHeader("X-Device-Fingerprint").orEmpty()

    // ─── membership and quota ───

    private fun entitlement(a: Account): JSONObject = JSONObject().put("tier", a.tier)
        .put("trialDeviceUsed", false).put("status", a.status).put("expiresAt", a.expiresAt ?: JSONObject.NULL)

    private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(BILLING_ZONE).toLocalDate()

    private fun weekStart(ms: Long): LocalDate =
        day(ms).with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))

    internal fun usedSec(a: Account): Int = a.usedSecByDay[day(clock()).toString()] ?: 0
    internal fun usedChars(a: Account): Int = a.usedCharsByWeek[weekStart(clock()).toString()] ?: 0
    internal fun addSec(a: Account, sec: Int) = synchronized(this) { a.usedSecByDay.merge(day(clock()).toString(), sec, Int::plus) }
    internal fun addChars(a: Account, n: Int) = synchronized(this) { a.usedCharsByWeek.merge(weekStart(clock()).toString(), n, Int::plus) }

    private fun paid(a: Account) = a.tier != "free" && a.status == "active" &&
        (a.expiresAt == null || Instant.parse(a.expiresAt).toEpochMilli() > clock())

    internal fun dailyLimitSec(a: Account) = if (paid(a)) 0 else FREE_DAILY_SEC
    internal fun weeklyLimitChars(a: Account) = when {
        !paid(a) -> FREE_WEEKLY_CHARS
        a.tier == "ultra" -> 0
        else -> PRO_WEEKLY_CHARS
    }

    /** Free accounts have [FREE_DAYS] days of access counted from sign-up. */
    private fun freeDaysLeft(a: Account): Int =
        (FREE_DAYS - ChronoUnit.DAYS.between(day(a.createdAt), day(clock())).toInt()).coerceAtLeast(0)

    private fun quota(a: Account): JSONObject {
        val limitSec = dailyLimitSec(a)
        val limitChars = weeklyLimitChars(a)
        val o = JSONObject().put("planType", if (paid(a)) a.tier else "free")
            .put("unlimited", limitSec == 0 && limitChars == 0)
            .put("dailyLimitSec", limitSec).put("usedSec", usedSec(a))
            .put("remainingSec", if (limitSec == 0) 0 else (limitSec - usedSec(a)).coerceAtLeast(0))
            .put("weeklyLimitChars", limitChars).put("usedChars", usedChars(a))
            .put("remainingChars", if (limitChars == 0) 0 else (limitChars - usedChars(a)).coerceAtLeast(0))
            .put("weekStart", weekStart(clock()).toString())
        if (paid(a)) return o.put("freeAccessEnded", false).put("freeDaysLeft", JSONObject.NULL)
        return o.put("freeAccessEnded", freeDaysLeft(a) == 0).put("freeDaysLeft", freeDaysLeft(a))
    }

    // ─── referrals and feedback ───

    private fun nameOf(a: Account) = a.email.substringBefore('@')

    private fun byReferral(code: String) = accounts.values.firstOrNull { it.referralCode == code.trim().uppercase() }

    private fun bind(a: Account, code: String, device: String): JSONObject {
        val inviter = byReferral(code)
        val o = JSONObject().put("code", code.trim().uppercase()).put("rewardDays", 0)
        return when {
            inviter == null -> o.put("ok", false).put("status", "invalid").put("message", "邀请码不存在")
            inviter == a -> o.put("ok", false).put("status", "self").put("message", "不能填写自己的邀请码")
            a.invitedBy != null -> o.put("ok", false).put("status", "bound").put("message", "已经绑定过邀请码")
            device.isNotEmpty() && device in inviter.devices -> o.put("ok", false).put("status", "void")
                .put("inviterName", nameOf(inviter))
            else -> {
                a.invitedBy = inviter
                inviter.friends.add(a)
                // Rewards are membership days, which this stand-in for billing never grants.
                o.put("ok", false).put("status", "bound").put("inviterName", nameOf(inviter))
                    .put("message", "已绑定${nameOf(inviter)}的邀请码（本地替身服务器不发放会员天数）")
            }
        }
    }

    private fun referrals(a: Account): JSONObject {
        val o = JSONObject().put("enabled", true).put("code", a.referralCode)
            .put("link", "$baseUrl/invite/${a.referralCode}")
            .put("stats", JSONObject().put("registered", a.friends.size).put("qualified", 0)
                .put("progress", 0).put("rewardedDays", 0).put("remainingThisYear", 12))
            .put("friends", JSONArray(a.friends.map {
                JSONObject().put("id", it.id).put("name", nameOf(it)).put("boundAt", iso(it.createdAt))
                    .put("chars", usedChars(it)).put("status", "pending")
            }))
            .put("canBind", a.invitedBy == null && clock() - a.createdAt < 7 * DAY_MS)
            .put("bindDeadline", iso(a.createdAt + 7 * DAY_MS))
            .put("unseen", JSONArray())
        a.invitedBy?.let { o.put("invitedBy", JSONObject().put("name", nameOf(it)).put("chars", usedChars(a)).put("status", "pending")) }
        return o
    }

    private fun feedback(b: JSONObject, req: RecordedRequest): MockResponse {
        val content = b.optString("content").trim()
        if (content.isEmpty()) return error(400, "EMPTY", "请填写反馈内容")
        val a = if (bearer(req).isEmpty()) null else auth(req)
        val f = JSONObject().put("id", randomId(10)).put("category", b.optString("category"))
            .put("content", content).put("status", "open").put("reply", "").put("repliedAt", "")
            .put("readAt", "").put("createdAt", iso(clock()))
        a?.feedback?.add(0, f)
        println("[stub] feedback from ${a?.email ?: "anonymous"}: $content")
        return ok(JSONObject().put("id", f.getString("id")))
    }

    // ─── transfers ───

    private fun upload(a: Account, req: RecordedRequest): MockResponse {
        val size = req.getHeader("size")?.toLongOrNull() ?: -1
        if (req.bodySize > MAX_TRANSFER || size > MAX_TRANSFER) return error(413, "TOO_LARGE", "超过 50MB，暂不支持传输")
        val bytes = req.body.readByteArray()
        if (size >= 0 && size != bytes.size.toLong()) return error(400, "SIZE_MISMATCH", "文件大小不符")
        val t = Transfer(randomId(16), a, req.getHeader("deviceId").orEmpty(), req.getHeader("toDeviceId").orEmpty(),
            java.net.URLDecoder.decode(req.getHeader("filename").orEmpty().replace("+", "%2B"), "UTF-8"),
            req.getHeader("mime") ?: "application/octet-stream", bytes, clock())
        if (t.to.isEmpty()) return error(400, "NO_TARGET", "缺少接收设备")
        transfers[t.id] = t
        return ok(JSONObject().put("id", t.id))
    }

    private fun deviceName(a: Account, id: String) = a.devices[id]?.optString("name").orEmpty()

    private fun lanTicket(a: Account, b: JSONObject): MockResponse {
        val from = b.optString("deviceId")
        val pairCode = b.optString("pairCode")
        val (receiver, to) = if (pairCode.isNotEmpty()) {
            val pc = pairCodes[pairCode]?.takeIf { clock() < it.expiresAt }
                ?: return error(400, "LAN_PAIR_INVALID", "二维码已过期")
            pc.account to pc.deviceId
        } else a to b.optString("toDeviceId")
        if (from.isEmpty() || to.isEmpty()) return error(400, "BAD_REQUEST", "缺少设备标识")
        val ticket = randomId(40)
        tickets[ticket] = Ticket(from, to, a, receiver, deviceName(a, from), randomId(16), clock() + TICKET_TTL_MS)
        return ok(JSONObject().put("ticket", ticket).put("toDeviceId", to)
            .put("toName", deviceName(receiver, to)).put("crossAccount", receiver != a))
    }

    private fun lanVerify(a: Account, b: JSONObject): MockResponse {
        val t = tickets[b.optString("ticket")]
        if (t == null || t.receiver != a || t.to != b.optString("deviceId") || clock() > t.expiresAt) {
            return error(403, "TICKET_INVALID", "门票无效")
        }
        return ok(JSONObject().put("ok", true).put("fromDeviceId", t.from).put("nonce", t.nonce)
            .put("expiresAt", t.expiresAt).put("crossAccount", t.sender != a)
            .put("fromName", t.fromName).put("fromAccount", nameOf(t.sender)))
    }

    // ─── cross-device list ───

    private fun devices(method: String, p: List<String>, a: Account, req: RecordedRequest): MockResponse {
        val b = if (method == "POST") bodyOf(req) else JSONObject()
        val id = p.getOrNull(2)
        when {
            id == null && method == "POST" -> {
                val self = b.optString("deviceId").ifEmpty { deviceOf(req) }
                if (self.isEmpty()) return error(400, "NO_DEVICE", "缺少设备标识")
                a.devices.getOrPut(self) { JSONObject().put("deviceId", self) }
                    .put("platform", b.optString("platform", "android"))
                    .put("name", b.optString("name").trim().take(64)).put("seenAt", clock())
            }
            id == null -> Unit
            else -> {
                val d = a.devices[id] ?: return error(404, "NOT_FOUND", "设备不存在")
                when {
                    method == "DELETE" -> a.devices.remove(id)
                    p.getOrNull(3) == "heartbeat" -> d.put("seenAt", clock())
                    p.getOrNull(3) == "rename" -> d.put("name", b.optString("name").trim().take(64))
                }
            }
        }
        return ok(JSONObject().put("devices", JSONArray(a.devices.values.map {
            JSONObject(it.toString()).put("online", clock() - it.optLong("seenAt") < ONLINE_MS).apply { remove("seenAt") }
        })))
    }

    // ─── helpers ───

    internal fun randomId(n: Int): String {
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        return String(CharArray(n) { chars[random.nextInt(chars.length)] })
    }

    internal fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))

    companion object {
        const val TOKEN_TTL_MS = 30L * 24 * 3600 * 1000
        const val REFRESH_GRACE_MS = 7L * 24 * 3600 * 1000
        const val DAY_MS = 24L * 3600 * 1000
        const val CODE_TTL_MS = 10 * 60 * 1000L
        const val PAIR_TTL_MS = 5 * 60 * 1000L
        const val TICKET_TTL_MS = 10 * 60 * 1000L
        const val ONLINE_MS = 90_000L
        const val MAX_TRANSFER = 50L * 1024 * 1024
        const val FREE_DAILY_SEC = 1800
        const val FREE_WEEKLY_CHARS = 6000
        const val PRO_WEEKLY_CHARS = 15_000
        const val FREE_DAYS = 30
        private val PRODUCTS = listOf("voiceflow_pro_monthly" to 18, "voiceflow_pro_yearly" to 188,
            "voiceflow_ultra_monthly" to 68, "voiceflow_ultra_yearly" to 668)
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val BILLING_ZONE = ZoneId.of("Asia/Shanghai")
        /** Fixed width, so the app's string comparison of timestamps follows time order. */
        private val ISO = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(java.time.ZoneOffset.UTC)

        internal fun ok(o: JSONObject): MockResponse =
            MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

        /** The API's error shape: {"error":{"code","message"}}. */
        internal fun error(status: Int, code: String, message: String): MockResponse =
            ok(JSONObject().put("error", JSONObject().put("code", code).put("message", message))).setResponseCode(status)

        internal fun bodyOf(req: RecordedRequest): JSONObject =
            req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

        /** Starts a server on 127.0.0.1 at a free port; its base URL is [baseUrl]. */
        fun start(release: Int = com.sellatro.app.BuildConfig.VERSION_CODE + 1): StubServer = StubServer(release).listen()

        /**
         * Standalone run: prints the base URL and the settings that point the app at it, then
         * serves until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = start()
            println("[stub] API stand-in at ${s.baseUrl}")
            println("[stub] app settings: -Dsellatro.api.bases=${s.baseUrl} -Dsellatro.cdn.base=${s.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
