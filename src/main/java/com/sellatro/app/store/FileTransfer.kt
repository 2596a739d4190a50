/*
 * Sends files between the account's devices through the server's /v1/transfers endpoint and lands
 * received files in public storage. A file shared into the app goes through inspect to get a
 * PickedFile with name, size and type; upload then streams it from its content URI with a fixed
 * length. Received files come back from list as PendingTransfer items, are streamed by download
 * into a local File, and are then copied into Downloads or the gallery through MediaStore. Every
 * request goes through execute, which picks the server base, stores the call on the TransferHandle
 * so the caller can cancel it, and turns non-2xx responses into ApiException. pendingCount, the
 * shared URIs and the pair code are process-wide state; the last two are cleared when read.
 */
package com.sellatro.app.store

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.sellatro.app.voice.EndpointManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject

// Size limit for a file transfer, and the message shown when a file exceeds it.
const val TRANSFER_MAX_BYTES = 50L * 1024 * 1024
/**
 * Used both for the local tooLarge rejection in upload and for an HTTP 413 from the server in
 * execute.
 */
const val TRANSFER_TOO_BIG_MSG = "超过 50MB，暂不支持传输"

/**
 * 跨机文件传输：服务端 /v1/transfers；列表/下载都显式带本机 deviceId。
 * 复用 AuthClient 的设备头与 Bearer 鉴权；大文件流式上传（RequestBody.writeTo 分块），不整文件进内存。
 */
object FileTransfer {
    private const val TAG = "FileTransfer"
    /**
     * Buffer size, 64 KiB, for upload reads, download reads and copyTo.
     */
    private const val CHUNK = 64 * 1024

    // 未设整体 callTimeout：由调用方通过 TransferHandle 取消。
    private val http = OkHttpClient.Builder()
        .addInterceptor(TokenRenewal.interceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** 单线程执行器：用于后台静默拉「待收数量」刷新角标，不阻塞 UI。 */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor {
        // A single daemon thread runs pending-count refreshes one at a time and does not keep the
        // JVM from exiting.
        Thread(it, "file-transfer").apply { isDaemon = true }
    }

    /** 待收文件数；后台 refresh 时更新。0=无待收。 */
    private val pendingCount = MutableStateFlow(0)
    /**
     * Read-only view; it changes only through a successful refreshPendingAsync or through
     * notePending.
     */
    val pending: StateFlow<Int> = pendingCount

    /** 超过 50MB → 本地直接拒，不发请求。 */
    fun tooLarge(size: Long): Boolean = size > TRANSFER_MAX_BYTES

    /** 探查分享来文件的文件名 / 大小 / 类型（OpenableColumns）。 */
    fun inspect(ctx: Context, uri: Uri): PickedFile {
        var name = ""
        // -1 means the size is unknown; upload refuses a file whose size is still -1.
        var size = -1L
        runCatching {
            // A query that throws, for example on a revoked URI grant, is swallowed here, and the
            // fallbacks below still run.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        // getColumnIndex returns -1 when the provider does not offer the column,
                        // so each read is guarded.
                        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val si = c.getColumnIndex(OpenableColumns.SIZE)
                        if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni) ?: ""
                        if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    }
                }
        }
        // 部分 ContentProvider 查不到 SIZE：退到 AFD 长度兜底。
        if (size < 0) {
            // AssetFileDescriptor reports an unknown length as -1, so size can still be -1 after
            // this fallback.
            size = runCatching {
                ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
            }.getOrNull() ?: -1L
        }
        // lastPathSegment is decoded, so a segment "a%2Fb.txt" becomes "a/b.txt", and the
        // substringAfterLast call then gives "b.txt".
        if (name.isEmpty()) name = uri.lastPathSegment?.substringAfterLast('/').orEmpty().ifEmpty { "未命名文件" }
        // The resolver's type is tried first, then the lowercased extension; "Photo.JPG" with no
        // provider type maps through "jpg".
        val mime = ctx.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        return PickedFile(uri, name, size, normalizeMime(mime))
    }

    /**
     * 把本机文件发往指定设备。流式读 URI 分块上传（不整文件进内存）；body 长度 = 探查到的 size。
     * 大小未知或超限前置拒；返回服务端新建传输 id。
     * onProgress(已发字节) 在每块写入后回调，供 UI 进度。
     */
    fun upload(ctx: Context, file: PickedFile, toDeviceId: String, handle: TransferHandle, onProgress: (Long) -> Unit): String {
        // Fails with IllegalArgumentException before any network work, because contentLength below
        // must be exact.
        require(file.size >= 0) { "读取不了文件大小" }
        if (tooLarge(file.size)) throw ApiException("too_large", TRANSFER_TOO_BIG_MSG)
        val self = DeviceRegistry.selfId() ?: throw ApiException("no_device", "取不到本机设备标识")
        // Taken from the application context because writeTo only runs later, while the call
        // executes.
        val cr = ctx.applicationContext.contentResolver
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = normalizeMime(file.mime).toMediaTypeOrNull()
            // A fixed length makes OkHttp send a Content-Length header, so writeTo must produce
            // exactly this many bytes.
            override fun contentLength(): Long = file.size
            override fun writeTo(sink: BufferedSink) {
                // Each writeTo opens a new stream, so writing the body again starts from the first
                // byte.
                cr.openInputStream(file.uri)?.use { ins ->
                    val buf = ByteArray(CHUNK)
                    var sent = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        // 声明长度外多出的字节也拒：源在读期间被改动会破坏 body 长度契约，绝不静默上传脏数据。
                        if (sent + n > file.size) throw IOException("文件在发送期间被改动")
                        sink.write(buf, 0, n)
                        sent += n
                        // Called with the running total on the thread executing the call.
                        onProgress(sent)
                    }
                    // 读到 EOF 仍须恰好 = 声明长度，否则拒，不发残缺文件。
                    if (sent != file.size) throw IOException("文件在发送期间被改动")
                } ?: throw IOException("文件读取不了")
            }
        }
        // The token is read once, when the request is built.
        val builder = AuthClient.addDeviceHeaders(
            Request.Builder().post(body).addHeader("Authorization", "Bearer ${AccountStore.token(ctx)}")
        )
        // File metadata travels in headers because the body holds only the raw bytes.
        for ((k, v) in uploadHeaders(self, toDeviceId, file.name, file.size, file.mime)) {
            builder.addHeader(k, v)
        }
        // executeJson yields an empty object for an unparseable body, and optString("id") then
        // returns an empty string.
        val o = executeJson(builder, "/v1/transfers", handle)
        // Only a size bucket is logged, never the exact byte count.
        Log.i(TAG, "uploaded size=${sizeBucket(file.size)}")
        return o.optString("id")
    }

    /** 拉本机设备的待收列表。 */
    fun list(ctx: Context): List<PendingTransfer> {
        // Without a local device id no request is made and the list is empty.
        val self = DeviceRegistry.selfId() ?: return emptyList()
        val builder = AuthClient.addDeviceHeaders(
            Request.Builder().get().addHeader("Authorization", "Bearer ${AccountStore.token(ctx)}")
        )
        // A new handle nobody else holds, so this call can't be cancelled from outside.
        val o = executeJson(builder, "/v1/transfers?deviceId=${Uri.encode(self)}", TransferHandle())
        return parsePending(o)
    }

    /** 删除服务端上的一条传输。 */
    fun delete(ctx: Context, id: String) {
        // Returns without a request when the local device id is unknown.
        val self = DeviceRegistry.selfId() ?: return
        val builder = AuthClient.addDeviceHeaders(
            Request.Builder().delete().addHeader("Authorization", "Bearer ${AccountStore.token(ctx)}")
        )
        // The JSON reply is discarded; failures still throw from execute.
        executeJson(builder, "/v1/transfers/${Uri.encode(id)}?deviceId=${Uri.encode(self)}", TransferHandle())
    }

    /**
     * 流式下载文件内容到 [dest]。大小已知时校验 received==size。
     * onProgress(已下字节) 回调供 UI 进度。失败抛 IOException。
     */
    fun download(
        ctx: Context,
        t: PendingTransfer,
        dest: File,
        handle: TransferHandle,
        onProgress: (Long) -> Unit,
    ) {
        val self = DeviceRegistry.selfId() ?: throw ApiException("no_device", "取不到本机设备标识")
        val builder = AuthClient.addDeviceHeaders(
            Request.Builder().get().addHeader("Authorization", "Bearer ${AccountStore.token(ctx)}")
        )
        execute(builder, "/v1/transfers/${Uri.encode(t.id)}/content?deviceId=${Uri.encode(self)}", handle) { resp ->
            val src = resp.body?.byteStream() ?: throw IOException("响应为空")
            var got = 0L
            // outputStream truncates an existing dest file before writing.
            dest.outputStream().use { out ->
                src.use { ins ->
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        onProgress(got)
                    }
                }
            }
            // A size of -1 skips the check; with t.size 2048 and got 1500 it throws.
            if (t.size >= 0 && got != t.size) throw IOException("文件不完整，请重试")
        }
        Log.i(TAG, "downloaded size=${sizeBucket(t.size)}")
    }

    /**
     * 保存到系统下载目录「流声」子目录（MediaStore）。
     * 返回该条目的 content Uri；失败抛 IOException。
     */
    fun saveToDownloads(ctx: Context, src: File, name: String, mime: String): Uri {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName(name))
            put(MediaStore.MediaColumns.MIME_TYPE, normalizeMime(mime))
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, downloadsRelativePath())
                // IS_PENDING 1 keeps the entry hidden from other apps until it is set back to 0
                // after the copy.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                // API29 以下没有 RELATIVE_PATH：直接给公共下载目录下「流声」子目录的绝对 _data 路径。
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "流声")
                if (!dir.exists()) dir.mkdirs()
                // Before API 29 the entry's file location is given as an absolute path in the DATA
                // column.
                put(MediaStore.MediaColumns.DATA, File(dir, safeName(name)).absolutePath)
            }
        }
        // MediaStore.Downloads 仅 API29+ 可用，更低版本退回通用 Files 集合。
        val collection = if (Build.VERSION.SDK_INT >= 29) MediaStore.Downloads.EXTERNAL_CONTENT_URI
        else MediaStore.Files.getContentUri("external")
        // A null insert result is turned into IOException.
        val uri = resolver.insert(collection, values) ?: throw IOException("保存失败")
        try {
            copyTo(ctx, src, uri)
            if (Build.VERSION.SDK_INT >= 29) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            return uri
        } catch (e: Exception) {
            // A failing delete is ignored, so the original exception is the one thrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    /**
     * 图片/视频存入系统相册的「流声」子目录（MediaStore）。非媒体拒。
     * 返回该条目的 content Uri；失败抛 IOException。
     */
    internal fun saveToGallery(ctx: Context, src: File, name: String, mime: String, kind: MediaKind): Uri {
        // Rejected here with IllegalArgumentException; albumRelativePath would also throw for
        // OTHER.
        require(kind != MediaKind.OTHER) { "非图片/视频不进相册" }
        val resolver = ctx.contentResolver
        val collection = if (kind == MediaKind.IMAGE) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName(name))
            put(MediaStore.MediaColumns.MIME_TYPE, normalizeMime(mime))
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, albumRelativePath(kind))
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                // API29 以下没有 RELATIVE_PATH：直接给公共图片/影片目录下「流声」子目录的绝对 _data 路径。
                val publicDir = Environment.getExternalStoragePublicDirectory(
                    if (kind == MediaKind.IMAGE) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
                )
                val dir = File(publicDir, "流声")
                if (!dir.exists()) dir.mkdirs()
                put(MediaStore.MediaColumns.DATA, File(dir, safeName(name)).absolutePath)
            }
        }
        // Same flow as saveToDownloads: insert hidden, copy, unhide, or delete the entry on any
        // exception.
        val uri = resolver.insert(collection, values) ?: throw IOException("保存失败")
        try {
            copyTo(ctx, src, uri)
            if (Build.VERSION.SDK_INT >= 29) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            return uri
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    fun copyTo(ctx: Context, src: File, uri: Uri) {
        // Mode "w" writes from the start of the target; a null stream from the resolver becomes
        // IOException.
        val out = ctx.contentResolver.openOutputStream(uri, "w") ?: throw IOException("保存失败")
        out.use { o -> FileInputStream(src).use { it.copyTo(o, CHUNK) } }
    }

    /** 后台刷新待收数量，不阻塞 UI。失败只记日志、保留旧值。 */
    fun refreshPendingAsync(ctx: Context) {
        val app = ctx.applicationContext
        // Logged-out users skip the request and the count keeps its value.
        if (!AccountStore.isLoggedIn(app)) return
        worker.execute {
            // On failure only the error code or class name is logged and the old count stays.
            runCatching { list(app) }
                .onSuccess { pendingCount.value = it.size }
                .onFailure { Log.w(TAG, "refresh pending fail: ${if (it is ApiException) it.code else it.javaClass.simpleName}") }
        }
    }

    // ---- 分享进 app 的待发文件（进程内单例，取一次即清空）----
    @Volatile private var shared: List<Uri> = emptyList()
    fun setShared(uris: List<Uri>) { shared = uris }
    /**
     * Returns the stored list and resets it, so a second take gets an empty list.
     */
    fun takeShared(): List<Uri> = shared.also { shared = emptyList() }
    /** 待处理的配对码，取一次即清空。 */
    @Volatile private var pairCode: String? = null
    fun setPairCode(code: String) { pairCode = code }
    /**
     * Returns the stored code and resets it to null.
     */
    fun takePairCode(): String? = pairCode.also { pairCode = null }

    /** 手动设置待收数量。 */
    fun notePending(count: Int) { pendingCount.value = count }

    // ---- internals ----

    private fun executeJson(builder: Request.Builder, path: String, handle: TransferHandle): JSONObject =
        execute(builder, path, handle) { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that isn't valid JSON becomes an empty object rather than an error.
            runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        }

    private fun <T> execute(builder: Request.Builder, path: String, handle: TransferHandle, onOk: (Response) -> T): T {
        val base = EndpointManager.pickRequestBase()
        val call = http.newCall(builder.url(base + path).build())
        // The call is stored before checking cancelled, so a cancel before or after this point
        // reaches it; a call cancelled already fails in execute with IOException.
        handle.call = call
        if (handle.cancelled) call.cancel()
        try {
            return call.execute().use { resp ->
                EndpointManager.noteSuccess(base)
                if (!resp.isSuccessful) {
                    val text = resp.body?.string().orEmpty()
                    // The code "unauthorized" is the one Entitlement.invalidateUnauthorized checks
                    // to clear the cached entitlement.
                    if (resp.code == 401) throw ApiException("unauthorized", "登录已过期，请重新登录")
                    if (resp.code == 413) throw ApiException("http_413", TRANSFER_TOO_BIG_MSG)
                    // The message is read from {"error":{"message":...}}; a 500 with body "oops"
                    // fails to parse and falls back to the generic text with code 500.
                    val msg = runCatching { JSONObject(text).optJSONObject("error")?.optString("message") }.getOrNull()
                    throw ApiException("http_${resp.code}", msg.orEmpty().ifEmpty { "网络异常（${resp.code}）" })
                }
                onOk(resp)
            }
        } catch (e: IOException) {
            // A cancelled call is not counted as an endpoint connect failure.
            if (!handle.cancelled) EndpointManager.noteConnectFailure(base)
            throw e
        }
    }

    /** 拼上传 /v1/transfers 的自定义请求头；文件名先清洗再 URL 编码（空格编为 %20）。纯函数。 */
    internal fun uploadHeaders(deviceId: String, toDeviceId: String, name: String, size: Long, mime: String): List<Pair<String, String>> = listOf(
        "deviceId" to deviceId,
        "toDeviceId" to toDeviceId,
        "filename" to URLEncoder.encode(safeName(name), "UTF-8").replace("+", "%20"),
        "size" to size.toString(),
        "mime" to normalizeMime(mime),
    )

    /** mime 归一：小写、去参数，不合规回退 application/octet-stream。纯函数。 */
    internal fun normalizeMime(mime: String?): String {
        // " Text/Plain; charset=UTF-8 " becomes "text/plain".
        val m = mime?.trim().orEmpty().substringBefore(';').trim().lowercase()
        // Anything shorter than 3 characters, longer than 127 or not type/subtype made of word
        // characters, '.', '+' or '-' falls back to application/octet-stream.
        return if (m.length !in 3..127 || !MIME_RE.matches(m)) "application/octet-stream" else m
    }

    /** 按 mime（为空或 octet-stream 时看扩展名）归类媒体种类。纯函数。 */
    internal fun classifyMedia(mime: String, name: String): MediaKind {
        val m = mime.trim().lowercase()
        return when {
            m.startsWith("image/") -> MediaKind.IMAGE
            m.startsWith("video/") -> MediaKind.VIDEO
            // The extension is used only when the mime type is empty or generic: "" with
            // "clip.MOV" gives VIDEO, while "application/pdf" with "a.jpg" gives OTHER.
            m.isEmpty() || m == "application/octet-stream" -> when (name.substringAfterLast('.', "").lowercase()) {
                in IMAGE_EXTS -> MediaKind.IMAGE
                in VIDEO_EXTS -> MediaKind.VIDEO
                else -> MediaKind.OTHER
            }
            else -> MediaKind.OTHER
        }
    }

    /** 相册归档相对路径（API29+ RELATIVE_PATH）。非媒体抛 IllegalArgumentException。纯函数。 */
    internal fun albumRelativePath(kind: MediaKind): String = when (kind) {
        MediaKind.IMAGE -> "Pictures/流声"
        MediaKind.VIDEO -> "Movies/流声"
        MediaKind.OTHER -> throw IllegalArgumentException("非图片/视频不进相册")
    }

    /** 文件名清洗（去控制字符与路径分隔符，空名占位，超 255 裁剪并尽量保留扩展名）。纯函数。 */
    internal fun safeName(name: String): String {
        // Control characters, '/' and '\' become '_', then surrounding whitespace is trimmed.
        val cleaned = name.replace(Regex("[\\u0000-\\u001f\\u007f/\\\\]"), "_").trim()
        val n = cleaned.ifEmpty { "未命名文件" }
        if (n.length <= 255) return n
        val dot = n.lastIndexOf('.')
        // dot > 0 ignores a leading dot; an extension longer than 16 characters is dropped. A
        // 300-character name ending ".jpeg" keeps 250 characters plus ".jpeg", 255 in all.
        val ext = if (dot > 0 && n.length - dot <= 16) n.substring(dot) else ""
        return n.take(255 - ext.length) + ext
    }

    /** 解析服务端 /v1/transfers 待收列表。纯函数。 */
    internal fun parsePending(o: JSONObject): List<PendingTransfer> {
        // A missing items array gives an empty list; entries that aren't objects or have no id are
        // skipped.
        val arr = o.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                val id = t.optString("id")
                if (id.isEmpty()) continue
                add(
                    PendingTransfer(
                        id = id,
                        fromDeviceId = t.optString("fromDeviceId"),
                        filename = t.optString("filename").ifEmpty { "未命名文件" },
                        size = t.optLong("size", -1L),
                        mime = t.optString("mime").ifEmpty { "application/octet-stream" },
                        createdAt = t.optString("createdAt"),
                    ),
                )
            }
        }
    }

    /** 下载目录相对路径（API29+ MediaStore RELATIVE_PATH）。纯函数。 */
    internal fun downloadsRelativePath(): String = "Download/流声"

    /** 大小档位：日志里只记档位，不记精确字节数。 */
    internal fun sizeBucket(bytes: Long): String = when {
        bytes < 0 -> "?"
        bytes < 1024 * 1024 -> "<1M"
        // Anything at or above 10 MiB is reported as "<=50M", even sizes beyond the limit.
        bytes < 10 * 1024 * 1024 -> "<10M"
        else -> "<=50M"
    }

    /** 文件大小可读字符串（UI 用）。纯函数。 */
    fun formatSize(bytes: Long): String = when {
        bytes < 0 -> "未知大小"
        bytes < 1024 -> "$bytes B"
        // Integer division: 1536 gives "1 KB"; 1572864 gives "1.5 MB" through the default-locale
        // format below.
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    }

    /** 把异常映射成一句人话（UI 用）。纯函数。 */
    fun errorText(e: Throwable, fallback: String): String = when {
        e is ApiException -> e.message.ifEmpty { fallback }
        // Every IOException gets this same network message, including upload's length checks and
        // download's completeness check.
        e is IOException -> "网络不通，请检查网络后重试"
        else -> e.message?.takeIf { it.isNotEmpty() } ?: fallback
    }

    /**
     * Both the type and the subtype must be made of word characters, '.', '+' or '-'.
     */
    private val MIME_RE = Regex("^[\\w.+-]+/[\\w.+-]+$")
    /**
     * Compared against extensions that classifyMedia has already lowercased.
     */
    private val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp", "tiff", "tif")
    private val VIDEO_EXTS = setOf("mp4", "mov", "avi", "mkv", "webm", "3gp", "3gpp", "m4v", "flv", "wmv", "ts")
}
