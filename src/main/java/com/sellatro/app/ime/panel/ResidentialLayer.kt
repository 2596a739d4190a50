package com.sellatro.app.ime.panel

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 居住层读取器。
 *
 * 解析 VFPD 段：magic "VFPD"，其后在偏移 8/12/16/20/24 处依次为
 *   [count, key 偏移表位置, value 偏移表位置, key blob 起点, value blob 起点] LE int32。
 * key 为 digit 串；value 为 UTF-8 句子 blob，'\u001f' 分隔同 key 的多个句子；无匹配返空 List。
 *
 * 整段读入内存，key 有序，二分 O(log n) 查 key。
 */
class ResidentialLayer private constructor(private val data: ByteArray) {

    private val buffer: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    val count: Int = buffer.getInt(8)
    private val keyOff: Int = buffer.getInt(12)
    private val valOff: Int = buffer.getInt(16)
    private val keyStart: Int = buffer.getInt(20)
    private val valStart: Int = buffer.getInt(24)

    private fun cmpKey(i: Int, k: String): Int {
        // The offset table needs count + 1 entries, because entry i + 1 marks where key i ends.
        val s = keyStart + buffer.getInt(keyOff + i * 4)
        val e = keyStart + buffer.getInt(keyOff + (i + 1) * 4)
        val n = e - s
        val m = k.length
        val min = Math.min(n, m)
        for (j in 0 until min) {
            // Bytes are compared against char codes, which only lines up for single-byte ASCII
            // such as digit keys. On a shared prefix, n - m sorts the shorter key first, e.g. "64"
            // before "642" gives 2 - 3 = -1.
            val d = (data[s + j].toInt() and 0xff) - k[j].code
            if (d != 0) return d
        }
        return n - m
    }

    /** 精确取某 digit key 的全部居住层句子；无 → 空 List。按 '\u001f' 切分并丢弃空段。 */
    fun lookup(digits: String): List<String> {
        var lo = 0; var hi = count - 1
        while (lo <= hi) {
            // ushr keeps the midpoint non-negative even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            val c = cmpKey(mid, digits)
            if (c < 0) lo = mid + 1
            else if (c > 0) hi = mid - 1
            else {
                val s = valStart + buffer.getInt(valOff + mid * 4)
                val e = valStart + buffer.getInt(valOff + (mid + 1) * 4)
                val joined = String(data, s, e - s, Charsets.UTF_8)
                // Consecutive or trailing separators produce empty segments, which are dropped.
                return joined.split('\u001f').filter { it.isNotEmpty() }
            }
        }
        return emptyList()
    }

    companion object {
        const val FILE = "pinyin_residential_t9.bin"

        /** 解析 VFPD 段；长度不足 / magic 错 / count<=0 / 解析异常 → null。*/
        fun parse(bytes: ByteArray): ResidentialLayer? {
            return try {
                // The five header ints end at byte 28, so shorter input cannot be read.
                if (bytes.size < 32) return null
                if (String(bytes, 0, 4, Charsets.US_ASCII) != "VFPD") return null
                val d = ResidentialLayer(bytes)
                if (d.count <= 0) null else d
            } catch (th: Throwable) {
                null
            }
        }
    }
}
