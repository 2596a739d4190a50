package com.sellatro.app.ime.panel

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hashed trigram backoff model read from a packed binary asset. Tables by index:
 * 0 unigram log-prob, 1 bigram-context backoff, 2 bigram log-prob, 3 trigram-context backoff,
 * 4 trigram log-prob. Log-probs are stored quantized as v * -0.1, backoff weights as v * 0.1;
 * [oov] is used for a word missing from the unigram table.
 */
class T9NgramModel private constructor(
    private val buf: ByteBuffer,
    private val tabs: List<Tab>,
    private val oov: Double,
) {
    private class Tab(val slots: Int, val keyOff: Int, val valOff: Int, val signed: Boolean)

    /** Open-addressing lookup of key k0 in table ti; null = absent (backoff). */
    private operator fun get(ti: Int, k0: Int): Int? {
        /**
         * Key 0 marks an empty slot, so a hash of 0 is looked up as 1.
         */
        val k = if (k0 == 0) 1 else k0
        val t = tabs[ti]
        /**
         * Unsigned remainder keeps negative hashes in [0, slots); probing is linear, wraps, and
         * ends at the key or an empty slot.
         */
        var i = Integer.remainderUnsigned(k, t.slots)
        while (true) {
            val kk = buf.getInt(t.keyOff + i * 4)
            if (kk == k) {
                val v = buf.get(t.valOff + i)
                // Log-prob bytes are unsigned, 0..255 -> 0.0..-25.5; backoff bytes (tables 1 and
                // 3) are signed.
                return if (t.signed) v.toInt() else v.toInt() and 0xFF
            }
            if (kk == 0) return null
            i = if (i + 1 == t.slots) 0 else i + 1
        }
    }

    fun has(w: String) = get(0, h(w)) != null

    fun logProb(u: String, v: String, w: String): Double {
        val hv = h(v); val hw = h(w)
        val huv = mix(h(u), hv)
        get(4, mix(huv, hw))?.let { return it * -0.1 }
        // A trigram hit is final; otherwise the (u, v) backoff, 0 when absent, is added to the
        // lower order.
        val tri = (get(3, huv)?.times(0.1)) ?: 0.0
        get(2, mix(hv, hw))?.let { return tri + it * -0.1 }
        val bi = (get(1, hv)?.times(0.1)) ?: 0.0
        val uni = (get(0, hw)?.times(-0.1)) ?: oov
        return uni + bi + tri
    }

    companion object {
        const val ASSET = "t9_ngram.bin"
        const val BOS = "<s>"
        const val EOS = "</s>"

        /** "T9NG" magic, version 1, f32 oov, then 5 sections: u32 slots | i32 keys[slots] | u8/i8 vals[slots] | pad to 4. */
        fun parse(raw: ByteBuffer): T9NgramModel? { return try {
            val b = raw.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val base = b.position()
            val len = b.remaining()
            if (b.get(base) != 'T'.code.toByte() || b.get(base + 1) != '9'.code.toByte() ||
                b.get(base + 2) != 'N'.code.toByte() || b.get(base + 3) != 'G'.code.toByte() ||
                b.getInt(base + 4) != 1
            ) return null
            val oov = b.getFloat(base + 8).toDouble()
            var off = base + 12
            val tabs = ArrayList<Tab>(5)
            repeat(5) {
                val slots = b.getInt(off); off += 4
                val keyOff = off; off += slots * 4
                // Values pad to 4 bytes: 10 slots take 10 + 2.
                val valOff = off; off += slots + (4 - slots % 4) % 4
                tabs.add(Tab(slots, keyOff, valOff, it == 1 || it == 3))
            }
            // Trailing bytes reject the asset; reads past the end throw, which also gives null.
            if (off - base != len) return null
            T9NgramModel(b, tabs, oov)
        } catch (t: Throwable) {
            null
        } }

        /** FNV-1a over the low and high byte of each UTF-16 char. */
        fun h(s: String): Int {
            var h = -0x7ee3623b
            for (ch in s) {
                val c = ch.code
                h = (h xor (c and 0xff)) * 0x01000193
                h = (h xor (c ushr 8)) * 0x01000193
            }
            return h
        }

        fun mix(a: Int, b: Int): Int {
            // Argument order matters; the last three lines are the MurmurHash3 32-bit finalizer.
            var h = b + a * -0x61c8864f
            h = (h xor (h ushr 16)) * -0x7a143595
            h = (h xor (h ushr 13)) * -0x3d4d51cb
            return h xor (h ushr 16)
        }
    }
}
