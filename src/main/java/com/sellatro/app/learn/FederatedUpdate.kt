/*
 * Builds one client update. With fewer than MIN_SAMPLES samples it returns a zero delta. Otherwise
 * it seeds RankContract parameters with baseGlobal in the slot for the given layout and applies
 * one pairwise SGD step per sample. It then returns the trained personal weights minus baseGlobal,
 * with eligible and reason marking whether a usable delta came out.
 */
package com.sellatro.app.learn

/** Client-side preparation for one model update. */
object FederatedUpdate {
    const val MIN_SAMPLES: Int = 50
    const val MAX_SAMPLES: Int = 200
    const val TRAINING_MAX_ABS_DELTA: Double = 1.0

    class Sample(val positive: DoubleArray, val negative: DoubleArray)

    class Prepared(
        val delta: DoubleArray,
        val usedSamples: Int,
        val eligible: Boolean,
        val reason: String,
    )

    /**
     * Starts from [baseGlobal], trains locally, and emits
     * only `client - baseGlobal` for the active layout.
     */
    fun prepare(
        baseGlobal: DoubleArray,
        layout: RankContract.Layout,
        samples: List<Sample>,
        learningRate: Double,
        l2: Double,
        clipNorm: Double,
    ): Prepared {
        /**
         * The delta is fixed at 16 entries, and baseGlobal is read at indexes 0..15.
         */
        val zeroDelta = DoubleArray(16)
        if (samples.size < MIN_SAMPLES) {
            return Prepared(zeroDelta, samples.size, false, "samples-below-minimum")
        }
        /**
         * Samples after the first MAX_SAMPLES are ignored. For example, 300 samples train on 200
         * and report usedSamples = 200.
         */
        val used = samples.take(MAX_SAMPLES)
        var client = RankContract.Parameters.of(
            zeroDelta,
            zeroDelta,
            if (layout == RankContract.Layout.T9) baseGlobal else zeroDelta,
            if (layout == RankContract.Layout.FULL) baseGlobal else zeroDelta,
        )
        for (sample in used) {
            client = RankContract.applyPairwiseSgd(
                client,
                layout,
                sample.positive,
                sample.negative,
                learningRate,
                l2,
                clipNorm,
                TRAINING_MAX_ABS_DELTA,
            )
        }
        val trained = client.personal(layout)
        val delta = DoubleArray(16) { index -> trained[index] - baseGlobal[index] }
        /**
         * Any NaN or infinite entry discards the whole delta, while the result still reports how
         * many samples were used.
         */
        return if (delta.all { it.isFinite() }) {
            Prepared(delta, used.size, true, "ok")
        } else {
            Prepared(zeroDelta, used.size, false, "nonfinite-delta")
        }
    }
}
