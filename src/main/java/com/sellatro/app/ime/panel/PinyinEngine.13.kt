package com.sellatro.app.ime.panel

import android.util.Log

internal object PinyinEngine {
    private var data = PinyinData()

    /** 云 LM 重排开关：开着时 withK26Lm 直接返回原序 */
    @Volatile
    var k26LmOff = false

    @Volatile
    private var fullLoaded = false

    @Volatile
    var k26SwapOff = false

    class LmRerankStat(
        val digits: Int,
        val missing: Int,
        val waitMs: Double,
        val ok: Boolean,
    )

    @Volatile
    private var lastLmStat: LmRerankStat? = null

    @Volatile
    private var lmSource: T9LmSource? = null

    @Volatile
    internal var t9SentLmHotOff = false

    /** 参与 LM 重排的候选 / 整句条数上限 */
    @Volatile
    private var k26LmTop = 5

    /** 排序时给原首选的保位分 */
    @Volatile
    private var k26LmPenalty = 0.5

    @Volatile
    internal var t9SentLmDpW = 0.5

    @Volatile
    internal var t9SentLmUnion = 2

    /** 整句池挑选时的 DP 权重 */
    @Volatile
    private var k26PoolDpW = 0.25

    /** 重排打分回调：(key, ctx, 参与重排的文本, 各文本的 LM 分) */
    @Volatile
    private var k26LmCapture: ((String, String, List<String>, DoubleArray) -> Unit)? = null

    /**
     * 26 键整句候选的云 LM 重排：取吃满码、纯汉字、不在词库/个人/领域词里的前几条候选，
     * 补上整句解码的备选，按 LM 分重新排位，再交给整句池挑选。
     */
    fun withK26Lm(buffer: String, list: List<PyCandidate>): List<PyCandidate> {
        val src = lmSource ?: return list
        if (k26LmOff || !fullLoaded || list.size < 2) return list
        val n0 = list[0].text.length
        val len = buffer.length
        // The top candidate needs at least 3 chars and at least two letters each, so 3 hanzi need
        // 6 or more letters.
        if (n0 < 3 || len < n0 * 2) return list
        val key = normalizeInputKey(buffer, false)
        val res = residentialAt(key, false)

        // 文本是否为该码下已知的词（词库 / 个人词库 / 领域词 / 常驻词）
        fun lexical(text: String): Boolean =
            data.words[key]?.contains(text) == true ||
                data.personalByPy[key]?.contains(text) == true ||
                data.domainByPy[key]?.any { it.text == text } == true ||
                res.contains(text)

        // 首选吃满码且是已知词：不重排
        if (list[0].consume >= len && lexical(list[0].text)) return list

        val slots = ArrayList<Int>(5)
        for (i in list.indices) {
            if (slots.size >= k26LmTop) break
            val c = list[i]
            if (c.consume < len || c.corrected || c.phrase || c.en || c.cloud || c.assoc || c.numUpper ||
                c.emojiTrigger != null || c.smartInsert != null || c.text.isEmpty()
            ) continue
            // Only chars in U+4E00..U+9FFF qualify.
            if (!c.text.all { it in '\u4e00' until '\ua000' }) continue
            if (selectedOnCode(key, c.text) || ctxPick(key) == c.text) continue
            if (data.personalByPy[key]?.contains(c.text) == true) continue
            if (data.domainByPy[key]?.any { it.text == c.text } == true) continue
            if (res.contains(c.text)) continue
            slots.add(i)
        }

        val top = k26LmTop
        val pen = k26LmPenalty
        val group = ArrayList<String>(top)
        for (it in slots) {
            if (group.size < top) group.add(list[it].text)
        }
        if (group.size < top) {
            val shown = list.mapTo(HashSet()) { it.text }
            val alts = sentenceDecodeFullNbest(key, 8).asSequence() + qwDpSentences(key).asSequence()
            for (a in alts) {
                if (group.size >= top) break
                if (a.length >= 3 && a !in shown && a !in group && a.all { it in '\u4e00' until '\ua000' }) {
                    group.add(a)
                }
            }
        }

        val personal: (String) -> Boolean = { t ->
            selectedOnCode(key, t) ||
                data.personalByPy[key]?.contains(t) == true ||
                data.domainByPy[key]?.any { it.text == t } == true ||
                res.contains(t)
        }
        val pool0 = k26SentPool(key, len, list, personal)
        if (group.size < 2 && pool0 == null) return list

        val need = LinkedHashSet<String>()
        if (group.size >= 2) need.addAll(group)
        pool0?.let { need.addAll(it.texts) }
        val ctx = lmCtx()
        val missing = need.count { src.getL(ctx, it) == null }
        var wait = 0.0
        if (missing > 0) {
            val t0 = System.nanoTime()
            val ok = src.fillL(ctx, need.toList())
            wait = (System.nanoTime() - t0) / 1e6
            val sent = (src as? T9LmDual)?.let { it.sent ?: it.base } ?: src
            (sent as? T9LmScorer)?.let { sc ->
                Log.i(
                    "VF_LM",
                    "k26 fill 码长%d 候选%d 缺%d 次数%d T%d S%d 用时%.1fms ok=%s".format(
                        len, need.size, missing, sc.lastCalls, sc.lastT, sc.lastS, wait, ok,
                    ),
                )
            }
            // If any score is still missing after the fill, the order is left untouched and the
            // failure is recorded.
            if (!ok || need.any { src.getL(ctx, it) == null }) {
                lastLmStat = LmRerankStat(len, missing, wait, false)
                return list
            }
        }
        lastLmStat = LmRerankStat(len, missing, wait, true)

        var out = list
        if (group.size >= 2 && !k26SwapOff) {
            // Every text in group is also in need, and the check above returned early unless each
            // has a score, so the non-null assertion holds.
            val l = DoubleArray(group.size) { src.getL(ctx, group[it])!! }
            k26LmCapture?.invoke(key, ctx, group, l)
            // The original first entry gets pen added so it is displaced only by a clear margin.
            // With l = [-10.0, -9.7] and pen 0.5, index 0 scores -9.5 and stays first. Ties keep
            // the original order.
            val order = group.indices.sortedWith(
                compareByDescending<Int> { l[it] + if (it == 0) pen else 0.0 }.thenBy { it },
            )
            // Only the first slots.size ranks map back onto the list, so an identity prefix leaves
            // the list as is.
            val unchanged = order.take(slots.size).withIndex().all { (k, o) -> k == o }
            if (!unchanged) {
                val m = list.toMutableList()
                for (k in 0 until slots.size) {
                    val o = order[k]
                    // Ranks at or above slots.size are decoded sentences, so they become new
                    // candidates that consume the whole buffer.
                    m[slots[k]] = if (o < slots.size) list[slots[o]] else PyCandidate(group[o], len)
                }
                // 被整句挤出的原候选接在最后一个重排位之后
                val dropped = order.drop(slots.size).filter { it < slots.size }.map { list[slots[it]] }
                // Reaching here means the order prefix changed, which needs at least one slot, so
                // slots.last() exists.
                m.addAll(slots.last() + 1, dropped)
                out = m
            }
        }

        // The pool built earlier matches only the unreordered list, so it is rebuilt after a swap.
        val pool = if (out === list) pool0 else k26SentPool(key, len, out, personal)
        if (pool == null) return out
        // If the pool cannot be scored, the reranked list is returned without the pool pick.
        if (!sentPoolFill("k26pool", len, ctx, src, pool.texts) { false }) return out
        return sentPoolPick(key, len, ctx, src, out, pool, k26PoolDpW)
    }
}
