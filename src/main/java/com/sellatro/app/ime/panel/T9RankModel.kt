/*
 * Loads a sum-of-regression-trees model from JSON and scores one candidate's feature vector as the
 * base plus one leaf value per tree. parseWith rejects any file whose feature list does not match
 * the expected names in order, so a model is never applied to features it was not built for. Any
 * malformed JSON or missing key turns into null through runCatching.
 */
package com.sellatro.app.ime.panel

import org.json.JSONObject

/**
 * 九宫格候选重排用的 GBDT（回归树之和）。JSON：
 * `{"features":[名…],"base":0.0,"trees":[{"f":[特征下标],"t":[阈值],"l":[左],"r":[右],"v":[叶值]}…]}`，
 * 节点 `f < 0` 为叶子；`x[f] < t` 走左。特征名单须与 [FEATURES]（LM 版为 [LM_FEATURES]）逐一相同，否则不装。
 */
internal class T9RankModel private constructor(
    private val base: Double,
    private val nodes: List<Tree>,
) {
    /**
     * Parallel arrays indexed by node number; index 0 is the root, and l and r hold the child node
     * indexes.
     */
    private class Tree(val f: IntArray, val t: DoubleArray, val l: IntArray, val r: IntArray, val v: DoubleArray)

    val trees: Int get() = nodes.size

    fun score(x: DoubleArray): Double {
        var s = base
        for (tr in nodes) {
            var i = 0
            // For example, if f[0]=2, t[0]=1.5 and x[2]=1.0, then 1.0 < 1.5, so the walk moves to
            // l[0]; a feature index beyond x reads as 0.0. The loop stops at a node whose f is
            // negative.
            while (tr.f[i] >= 0) i = if (x.getOrElse(tr.f[i]) { 0.0 } < tr.t[i]) tr.l[i] else tr.r[i]
            s += tr.v[i]
        }
        return s
    }

    companion object {
        /** [PinyinEngine] 的 t9RankFeatures 逐候选给出的特征，顺序即下标。 */
        val FEATURES = listOf(
            "rank", "log_freq", "len", "cover", "full_reading", "learned", "sel_count", "personal",
            "domain", "hot", "brand", "ctx_bi", "ctx_word", "corrected", "phrase", "pred",
            "pool_prior", "injected", "freq_gap_top", "syllables", "single", "lm_exclude", "en", "head_weak",
        )
        /** LM 版在 [FEATURES] 后再拼 8 个 LM 特征（见 lmScores）。 */
        val LM_FEATURES = FEATURES + listOf(
            "ctx_len", "lm_per_char", "lm0_per_char", "gain", "gain_per_char", "lm_rel", "gain_rel", "gain_vs_first",
        )

        fun parse(json: String): T9RankModel? = parseWith(json, FEATURES)

        fun parseLm(json: String): T9RankModel? = parseWith(json, LM_FEATURES)

        private fun parseWith(json: String, names: List<String>): T9RankModel? = runCatching {
            val o = JSONObject(json)
            val fs = o.getJSONArray("features")
            // This return leaves parseWith itself with null, not just the runCatching block.
            if (fs.length() != names.size || names.indices.any { fs.getString(it) != names[it] }) return null
            val ta = o.getJSONArray("trees")
            val trees = (0 until ta.length()).map { k ->
                val t = ta.getJSONObject(k)
                fun ints(key: String) = t.getJSONArray(key).let { a -> IntArray(a.length()) { a.getInt(it) } }
                fun dbls(key: String) = t.getJSONArray(key).let { a -> DoubleArray(a.length()) { a.getDouble(it) } }
                Tree(ints("f"), dbls("t"), ints("l"), ints("r"), dbls("v"))
            }
            // The base defaults to 0.0 when the key is absent.
            T9RankModel(o.optDouble("base", 0.0), trees)
        }.getOrNull()
    }
}
