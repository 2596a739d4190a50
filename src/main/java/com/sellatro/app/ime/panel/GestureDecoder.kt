package com.sellatro.app.ime.panel

import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * On-device full-trace word decoder based on template matching against the current
 * key geometry.
 *
 * Both the user's glide trace and the ideal key-center path of each candidate word are
 * resampled to the same number of points along their arc length. Candidates are
 * shortlisted by the keys near the trace's start and end points and gated by the ratio
 * of trace length to template length.
 *
 * The score (higher = better) combines three terms:
 * - location: mean point distance between trace and template, in key-width units
 *   (see [keyUnit]), under a gaussian with [Tune.locSigma];
 * - shape: mean point distance after position and scale normalization, under a
 *   gaussian with [Tune.shapeSigma];
 * - prior: a log penalty on the word's index in the lexicon, weighted by
 *   [Tune.priorWeight].
 */
class GestureDecoder(
    private val minKeys: Int = 26,
    private val tune: Tune = Tune(),
) {
    data class Point(val x: Float, val y: Float)
    data class Key(val cx: Float, val cy: Float, val w: Float, val h: Float)
    data class Hit(val text: String, val score: Double)

    /**
     * Decoder tuning: resample count, location and shape sigmas, prior weight, the
     * start/end key radius (in key-widths) and the maximum number of scored candidates.
     */
    data class Tune(
        val samples: Int = 48,
        val locSigma: Double = 0.45,
        val shapeSigma: Double = 0.12,
        val priorWeight: Double = 0.3,
        val endRadius: Double = 1.0,
        val maxCands: Int = 2500,
    )

    private class Lexicon(
        val entries: Array<String>,
        val byEnds: Map<String, IntArray>,
        val expand: Map<String, List<String>>,
    )

    @Volatile private var lex = Lexicon(emptyArray(), emptyMap(), emptyMap())
    @Volatile private var keys: Map<String, Key> = emptyMap()

    /** Parses the packaged table; the decoder answers nothing until this lands. */
    fun load(text: String) {
        val entries = ArrayList<String>(80000)
        val byEnds = HashMap<String, ArrayList<Int>>()
        val expand = HashMap<String, List<String>>()
        val seen = HashSet<String>()
        for (raw in text.split('\n')) {
            val ln = raw.trim()
            if (ln.isEmpty() || ln[0] == '^' || ln.contains('=')) continue
            val tab = ln.indexOf('\t')
            val code = if (tab > 0) ln.substring(0, tab) else ln
            // The first occurrence of a code wins, and later duplicates are dropped along with
            // their expansions; only a-z and 0-9 codes are kept.
            if (!seen.add(code) || !code.all { it in 'a'..'z' || it in '0'..'9' }) continue
            if (tab > 0) expand[code] = ln.substring(tab + 1).split(',')
            // Indices are appended in rising order, so each bucket stays sorted.
            byEnds.getOrPut("${code.first()}${code.last()}") { ArrayList() }
                .add(entries.size)
            entries.add(code)
        }
        /**
         * The lexicon is swapped in by a single assignment, so decode never sees a partly built
         * one.
         */
        lex = Lexicon(entries.toTypedArray(), byEnds.mapValues { it.value.toIntArray() }, expand)
    }

    fun loaded() = lex.entries.isNotEmpty()
    /** True once a lexicon is loaded and at least [minKeys] keys are installed. */
    fun ready() = loaded() && keys.size >= minKeys
    fun expansions(code: String): List<String> = lex.expand[code] ?: listOf(code)
    /**
     * Install the current layout's letter-key cells (normalized coords). The median key
     * width becomes the unit that location distances are measured in.
     */
    fun setKeys(keys: Map<String, Key>) {
        val sorted = keys.values.map { it.w }.sorted()
        // For an even count this takes the upper median; the floor prevents division by zero
        // later.
        val median = if (sorted.isNotEmpty()) max(1e-6f, sorted[sorted.size / 2]) else 1f
        keyUnit = median
        this.keys = keys
    }
    @Volatile private var keyUnit = 1f

    fun decode(trace: List<Point>, k: Int = 8): List<Hit> {
        // Each field is read once, so this pass uses one lexicon, one key map and one unit.
        val lex = this.lex
        val keys = this.keys
        val unit = keyUnit
        if (lex.entries.isEmpty() || keys.size < minKeys || trace.size < 2) return emptyList()
        val t = tune
        val tk = t.samples
        val user = resample(trace, tk)
        val userN = normalize(user)
        // Length is taken from the raw trace, in key-width units.
        val userLen = pathLength(trace) / unit
        val startK = nearKeys(keys, unit, trace.first(), t.endRadius)
        val endK = nearKeys(keys, unit, trace.last(), t.endRadius)

        val idxs = ArrayList<Int>()
        for (s in startK) for (e in endK) lex.byEnds[s + e]?.forEach(idxs::add)
        // Lexicon order is the prior order, so sorting lets the maxCands cap keep the lowest-index
        // words.
        idxs.sort()
        val out = ArrayList<Pair<Int, Double>>()
        var scanned = 0
        for (i in idxs) {
            if (scanned >= t.maxCands) break
            val word = template(keys, lex.entries[i]) ?: continue
            val tlen = pathLength(word) / unit
            if (tlen < 0.3f) {
                // The template is (nearly) a single point, e.g. same-key letters:
                // only short traces can match it
                if (userLen > 2.5f) continue
            } else {
                // Reject when trace and template lengths differ by more than 2.5x
                if (userLen / tlen > 2.5f || tlen / userLen > 2.5f) continue
            }
            // Only candidates that pass the length gate count toward maxCands.
            scanned++
            val tn = resample(word, tk)
            // Location error in key-width units
            val loc = meanDist(user, tn) / unit
            // A point template has no shape to compare; location alone decides
            val shape = if (tlen < 0.3f) 0.0 else meanDist(userN, normalize(tn))
            // Each term is a log-gaussian; loc = 0.45 with locSigma 0.45 costs 0.5, as does shape
            // 0.12 with shapeSigma 0.12.
            val score = -(loc * loc) / (2 * t.locSigma * t.locSigma) -
                shape * shape / (2 * t.shapeSigma * t.shapeSigma) -
                t.priorWeight * ln(i + 10.0)
            out.add(i to score)
        }
        out.sortByDescending { it.second }
        // k must not be negative, since take rejects a negative count.
        return out.take(k).map { Hit(lex.entries[it.first], it.second) }
    }

    /** Template path for [word] in the current layout, or null if a letter has no key. */
    fun template(word: String): List<Point>? = template(keys, word)

    companion object {
        val pinyin = GestureDecoder()
        val english = GestureDecoder(minKeys = 26)
        val t9 = GestureDecoder(minKeys = 8, tune = Tune(locSigma = 0.30))

        /** Consecutive-dup-collapsed, the way a drag reads (tt → one swipe of t). */
        private fun template(keys: Map<String, Key>, word: String): List<Point>? {
            val out = ArrayList<Point>(word.length)
            // Lexicon codes hold no space, so their first letter is always kept.
            var last = ' '
            for (ch in word) {
                if (ch == last) continue
                val k = keys[ch.toString()] ?: return null
                out.add(Point(k.cx, k.cy))
                last = ch
            }
            return out
        }

        private fun nearKeys(keys: Map<String, Key>, unit: Float, p: Point, radius: Double):
            List<String> {
            // Keys within `radius` key-widths of the point; falls back to the nearest key
            val res = ArrayList<String>()
            var best = ""
            var bestD = Double.MAX_VALUE
            for ((label, k) in keys) {
                val d = hypot(
                    ((p.x - k.cx) / unit).toDouble(), ((p.y - k.cy) / unit).toDouble(),
                )
                if (d < bestD) { bestD = d; best = label }
                if (d <= radius) res.add(label)
            }
            // An empty result only occurs when no keys are installed.
            if (res.isEmpty() && best.isNotEmpty()) res.add(best)
            return res
        }

        fun resample(pts: List<Point>, n: Int): List<Point> {
            val out = ArrayList<Point>(n)
            if (pts.isEmpty()) return out
            val total = pathLength(pts)
            if (pts.size == 1 || total == 0f) { repeat(n) { out.add(pts[0]) }; return out }
            // n points span n - 1 gaps, so both endpoints are kept; e.g. a path of 4.7 with n = 48
            // gives a step of 0.1.
            val step = total / (n - 1)
            out.add(pts[0])
            var acc = 0f
            var prev = pts[0]
            var i = 1
            while (i < pts.size && out.size < n) {
                val cur = pts[i]
                val d = hypot(cur.x - prev.x, cur.y - prev.y)
                // Interpolate a sample inside the current segment without advancing i, so one long
                // segment can yield several samples; the d > 0 check skips repeated points that
                // would divide by zero.
                if (acc + d >= step && d > 0f) {
                    val q = Point(
                        prev.x + (cur.x - prev.x) * ((step - acc) / d),
                        prev.y + (cur.y - prev.y) * ((step - acc) / d),
                    )
                    out.add(q); prev = q; acc = 0f
                } else { acc += d; prev = cur; i++ }
            }
            // Float rounding can end the walk a sample short; padding with the endpoint keeps
            // exactly n points.
            while (out.size < n) out.add(pts.last())
            return out
        }

        fun normalize(pts: List<Point>): List<Point> {
            var sx = 0f; var sy = 0f
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            for (p in pts) {
                sx += p.x; sy += p.y
                minX = min(minX, p.x); maxX = max(maxX, p.x)
                minY = min(minY, p.y); maxY = max(maxY, p.y)
            }
            val cx = sx / pts.size; val cy = sy / pts.size
            // Dividing by the larger extent keeps the aspect ratio; the floor covers single-point
            // paths.
            val s = maxOf(maxX - minX, maxY - minY).coerceAtLeast(1e-6f)
            return pts.map { Point((it.x - cx) / s, (it.y - cy) / s) }
        }

        fun pathLength(pts: List<Point>): Float {
            var len = 0f
            for (i in 1 until pts.size) len += hypot(pts[i].x - pts[i - 1].x, pts[i].y - pts[i - 1].y)
            return len
        }

        private fun meanDist(a: List<Point>, b: List<Point>): Double {
            val n = minOf(a.size, b.size)
            var s = 0.0
            for (i in 0 until n) s += hypot((a[i].x - b[i].x).toDouble(), (a[i].y - b[i].y).toDouble())
            return if (n > 0) s / n else 0.0
        }
    }
}
