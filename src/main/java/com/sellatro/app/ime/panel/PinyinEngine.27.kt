package com.sellatro.app.ime.panel

import com.sellatro.app.learn.RankContract

@Suppress("LargeClass")
internal class PinyinEngine(private val dao: LexiconDao?) {
    private class HotFuzzyIndex(val hot: PinyinData.HotDelta, val fuzzy: Set<String>, val byDigits: Map<String, List<String>>)
    class InputSession(
        val focusToken: String,
        val sensitive: Boolean,
        val revision: Long,
    ) {
        companion object {
            /**
             * An unknown session defaults to sensitive, with an empty focus token and revision
             * zero.
             */
            val UNKNOWN = InputSession("", true, 0L)
        }
    }

    class LmRerankStat(
        val digits: Int,
        val missing: Int,
        val waitMs: Double,
        val ok: Boolean,
    )

    private class ModelPass(
        val delta: Map<String, Double>?,
        val features: Map<String, DoubleArray>,
    )
    private class NgLattice(
        val code: String,
        val prev: String,
        val gen: Int,
        val dataId: Int,
        val layers: List<ArrayList<T9DpState>>,
    )

    class PreferenceSample(
        val layout: RankContract.Layout,
        val positive: DoubleArray,
        val negative: DoubleArray,
    )
    private class RankSnapshot(
        val key: String,
        val layout: RankContract.Layout,
        val features: Map<String, DoubleArray>,
        val shown: List<String>,
    )

    /** Sentence candidates with the per-candidate components used to build their prior. */
    private class SentPool(
        val texts: List<String>,
        val dp: DoubleArray,
        val pos: DoubleArray,
        val src: IntArray,
    ) {
        /**
         * Prior is dp times w minus pos times p; dp 2.0, w 0.5, pos 3.0, p 0.1 gives 0.7. dp and
         * pos must hold at least texts.size entries.
         */
        fun prior(
            w: Double,
            p: Double,
        ): DoubleArray = DoubleArray(texts.size) { dp[it] * w - pos[it] * p }
    }
    class ShadowRanking(val inputKey: String, val shown: List<String>, val modelOrder: List<String>) {
        /**
         * Gives -1 when the text was not shown, and the first index when it repeats.
         */
        fun shownRankOf(text: String): Int = shown.indexOf(text)

        /**
         * Gives -1 when the text is absent from modelOrder.
         */
        fun modelRankOf(text: String): Int = modelOrder.indexOf(text)
    }

    data class T9Fix(val text: String, val freq: Int, val cost: Int, val top: Boolean)
}
