// Stand-in for the fixed outside hosts the app names (update feed, dictionary and hot-word CDNs,
// cloud pinyin and place words), for tests and local runs: the app reaches them on this machine
// through the `sellatro.cdn.base` setting (EndpointManager.cdn), which puts the host in the first
// path segment. The files are small and made here from one little word list; the pinyin answers
// are computed from the keys typed against that list. The offline speech model's files are made
// on request at the byte counts the app checks: a token list from that word list and a model that
// is a header and zero padding, no weights (the sherpa stand-in only needs the files present).
package com.sellatro.stub

import com.sellatro.app.voice.offline.OfflineVoiceModel
import java.security.MessageDigest
import java.time.LocalDate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubStatic(private val server: StubServer) {

    fun route(req: RecordedRequest, path: String): MockResponse? = when {
        path == "/android.json" -> StubServer.ok(JSONObject().put("versionCode", server.release)
            .put("versionName", versionName(server.release)).put("url", "${server.baseUrl}/apk/sellatro-${server.release}.apk")
            .put("notes", "本地替身服务器提供的版本 ${versionName(server.release)}"))
        path.startsWith("/apk/") -> file(apk())
        path == "/download/dict-android/manifest.json" -> StubServer.ok(JSONObject().put("dictVersion", server.dictVersion)
            .put("minVersionCode", 0).put("tables", JSONObject().put(DICT_TABLE, JSONObject()
                .put("bytes", dictTable().size)
                .put("sha256", sha256(if (server.dictShaBroken) dictTable() + 0.toByte() else dictTable())))))
        path == "/download/dict-android/$DICT_TABLE" -> file(dictTable())
        path == "/download/hotword_manifest.json" -> StubServer.ok(JSONObject().put("version", server.hotVersion)
            .put("entries", WORDS.size).put("date", LocalDate.now().toString()).put("note", NOTE))
        path == "/download/pinyin_hot_delta.json" -> file(pairs().toString().toByteArray())
        path == "/download/hotword_history.json" -> StubServer.ok(JSONObject().put("items", JSONArray().put(
            JSONObject().put("version", 1).put("date", LocalDate.now().toString()).put("note", NOTE)
                .put("added", pairs()).put("removed", JSONArray()))))
        path.startsWith("/models/${OfflineVoiceModel.DIRECTORY}/") ->
            OfflineVoiceModel.files.firstOrNull { path.endsWith("/" + it.name) }?.let { modelFile(it) }
        path == "/v1/pinyin/rime" -> {
            synchronized(server) { server.auth(req) }
            StubServer.ok(JSONObject().put("text", sentence(StubServer.bodyOf(req).optString("keys"))))
        }
        path == "/v1/pinyin/words" -> {
            synchronized(server) { server.auth(req) }
            val b = StubServer.bodyOf(req)
            val keys = b.optString("keys").lowercase()
            val t9 = b.optString("layout") == "t9"
            val hits = WORDS.filter { (_, py) -> (if (t9) digits(py) else py).startsWith(keys) }
            StubServer.ok(JSONObject().put("ready", true)
                .put("words", JSONArray(hits.map { JSONObject().put("text", it.first) })))
        }
        else -> null
    }

    private fun file(bytes: ByteArray) =
        MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))

    private fun modelFile(f: OfflineVoiceModel.ModelFile): MockResponse {
        val head = if (f.name == "tokens.txt") WORDS.flatMap { it.first.toList() }.distinct()
            .mapIndexed { i, c -> "$c $i\n" }.joinToString("") else "sense-voice stand-in model, no weights\n"
        val body = Buffer().writeUtf8(head)
        val pad = ByteArray(64 * 1024) { if (f.name == "tokens.txt") '\n'.code.toByte() else 0 }
        while (body.size < f.bytes) body.write(pad, 0, minOf(pad.size.toLong(), f.bytes - body.size).toInt())
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(body)
    }

    private fun versionName(code: Int) = "${code / 10000}.${code / 100 % 100}.${code % 100}"

    /** A placeholder package: the update flow only downloads it. */
    private fun apk(): ByteArray = ("placeholder package for versionCode ${server.release}\n").repeat(512).toByteArray()

    private fun pairs() = JSONArray(WORDS.map { JSONArray().put(it.first).put(it.second) })

    private fun dictTable(): ByteArray = JSONArray(WORDS.mapIndexed { i, (w, _) ->
        JSONObject().put("word", w).put("freq", 1000 - i * 10)
    }).toString().toByteArray()

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    companion object {
        private const val DICT_TABLE = "pinyin_hot.json"
        private const val NOTE = "本地替身服务器的示例热词"

        /** The little word list every file and answer here is made from. */
        val WORDS = listOf(
            "你好" to "nihao", "世界" to "shijie", "语音" to "yuyin", "输入" to "shuru", "输入法" to "shurufa",
            "今天" to "jintian", "明天" to "mingtian", "天气" to "tianqi", "不错" to "bucuo", "我们" to "women",
            "见面" to "jianmian", "谢谢" to "xiexie", "北京" to "beijing", "上海" to "shanghai",
            "广州" to "guangzhou", "深圳" to "shenzhen", "杭州" to "hangzhou", "成都" to "chengdu",
        )

        /** Keys split into words of [WORDS] (longest first), joined; "" when they don't split. */
        fun sentence(keys: String): String {
            val k = keys.lowercase().replace("'", "")
            val best = arrayOfNulls<String>(k.length + 1).also { it[0] = "" }
            for (i in 0 until k.length) {
                val head = best[i] ?: continue
                for ((w, py) in WORDS) {
                    val j = i + py.length
                    if (k.startsWith(py, i) && best[j] == null) best[j] = head + w
                }
            }
            return best[k.length].orEmpty()
        }

        private const val PAD = "22233344455566677778889999"
        fun digits(py: String) = py.map { PAD[it - 'a'] }.joinToString("")
    }
}
