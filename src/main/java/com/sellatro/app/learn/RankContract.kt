/*
 * Holds a linear ranking model over 16 features, with one global and one personal weight row for
 * each layout, plus a pairwise training step for the personal rows. Parameters stores validated
 * copies of the rows. score reads them through the internal references without copying, and
 * rankCandidates sorts rows by that score. applyPairwiseSgd passes a layout's personal and global
 * rows to pairwiseGradient, then returns a new Parameters in which only that layout's personal row
 * is replaced. All vectors go through vector or features, which check length, finiteness and the
 * feature range, and throw IllegalArgumentException when a check fails.
 */
package com.sellatro.app.learn

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Shared rank model and contract.
 * Features are normalized to [0, 1], and scoring is linear:
 *   score(x) = Σ_i (global_w[i] + personal_w[i]) * x[i]
 */
object RankContract {
    const val FEATURE_COUNT = 16
    const val FEATURE_MIN = 0.0
    const val FEATURE_MAX = 1.0

    /**
     * There are sixteen names, one per index, and each name marks the slot that score and
     * pairwiseGradient read at that position.
     */
    val FEATURE_NAMES = listOf(
        "baselineScore",
        "fullMatch",
        "consumeRatio",
        "candidateLength",
        "codeLength",
        "abbreviation",
        "mixed",
        "publicFrequency",
        "personalFrequency",
        "recency",
        "dictionaryHit",
        "phraseHit",
        "voiceEvidence",
        "pasteEvidence",
        "contextStrength",
        "negativeFeedback",
    )

    enum class Layout(val wire: String) {
        T9("t9"),
        FULL("full"),
        DUAL14("dual14");

        companion object {
            /**
             * Only the exact lowercase wire strings match, so "T9" or "Full" also throws.
             */
            fun ofWire(value: String): Layout =
                entries.find { it.wire == value } ?: throw IllegalArgumentException(
                    "layout must be 't9', 'full' or 'dual14'",
                )
        }
    }

    /**
     * Immutable, per-layout parameter set:
     * - global: baseline model weights
     * - personal: local learned residual weights
     */
    class Parameters private constructor(
        private val globalWeights: Map<Layout, DoubleArray>,
        private val personalWeights: Map<Layout, DoubleArray>,
    ) {
        /**
         * The public getters return copies, so callers cannot change the stored rows; the Ref
         * variants below hand out the stored arrays for internal reads in score.
         */
        fun global(layout: Layout): DoubleArray = globalWeights.getValue(layout).copyOf()

        fun personal(layout: Layout): DoubleArray = personalWeights.getValue(layout).copyOf()

        internal fun globalRef(layout: Layout): DoubleArray = globalWeights.getValue(layout)
        internal fun personalRef(layout: Layout): DoubleArray = personalWeights.getValue(layout)

        /**
         * The new row is checked and copied by vector, and the global rows are copied again.
         * Personal rows for the other layouts are the same array objects as in this instance.
         */
        fun withPersonal(layout: Layout, weights: DoubleArray): Parameters {
            val nextPersonal = personalWeights.toMutableMap()
            nextPersonal[layout] = vector(weights, "personal.${layout.wire}")
            return Parameters(globalWeights.mapValues { it.value.copyOf() }, nextPersonal)
        }

        /**
         * Replaces only the T9 and FULL global rows and keeps the DUAL14 global row and every
         * personal row; of then re-validates and copies all six.
         */
        fun withGlobal(t9: DoubleArray, full: DoubleArray): Parameters =
            of(
                globalT9 = t9,
                globalFull = full,
                personalT9 = personalWeights.getValue(Layout.T9),
                personalFull = personalWeights.getValue(Layout.FULL),
                globalDual14 = globalWeights.getValue(Layout.DUAL14),
                personalDual14 = personalWeights.getValue(Layout.DUAL14),
            )

        /**
         * Each value is compared with 0.0 as a primitive Double, so -0.0 also counts as zero.
         */
        fun personalIsZero(): Boolean = personalWeights.values.all { row -> row.all { it == 0.0 } }
        fun isZero(): Boolean = personalIsZero() && globalWeights.values.all { row -> row.all { it == 0.0 } }

        companion object {
            /**
             * The DUAL14 rows are left to the zero defaults of of.
             */
            fun zero(): Parameters =
                of(
                    globalT9 = DoubleArray(FEATURE_COUNT),
                    globalFull = DoubleArray(FEATURE_COUNT),
                    personalT9 = DoubleArray(FEATURE_COUNT),
                    personalFull = DoubleArray(FEATURE_COUNT),
                )

            fun of(
                globalT9: DoubleArray,
                globalFull: DoubleArray,
                personalT9: DoubleArray,
                personalFull: DoubleArray,
                globalDual14: DoubleArray = DoubleArray(FEATURE_COUNT),
                personalDual14: DoubleArray = DoubleArray(FEATURE_COUNT),
            ): Parameters =
                Parameters(
                    globalWeights = mapOf(
                        Layout.T9 to vector(globalT9, "global.t9"),
                        Layout.FULL to vector(globalFull, "global.full"),
                        Layout.DUAL14 to vector(globalDual14, "global.dual14"),
                    ),
                    personalWeights = mapOf(
                        Layout.T9 to vector(personalT9, "personal.t9"),
                        Layout.FULL to vector(personalFull, "personal.full"),
                        Layout.DUAL14 to vector(personalDual14, "personal.dual14"),
                    ),
                )
        }
    }

    private fun requireFinite(value: Double, label: String): Double {
        require(value.isFinite()) { "$label must be a finite number" }
        return value
    }

    /**
     * Returning a copy means a caller that later changes its own array cannot alter the stored
     * weights.
     */
    private fun vector(values: DoubleArray, label: String): DoubleArray {
        require(values.size == FEATURE_COUNT) {
            "$label must contain exactly $FEATURE_COUNT values"
        }
        values.forEach { value ->
            require(value.isFinite()) { "$label must contain only finite values" }
        }
        return values.copyOf()
    }

    /**
     * The range check is inclusive at both ends, and NaN was already rejected by vector.
     */
    private fun features(values: DoubleArray, label: String): DoubleArray {
        val result = vector(values, label)
        result.forEach { value ->
            require(value in FEATURE_MIN..FEATURE_MAX) {
                "$label values must be within [0, 1]"
            }
        }
        return result
    }

    fun score(
        features: DoubleArray,
        parameters: Parameters,
        layout: Layout,
    ): Double {
        // Features are validated on every call, so one out-of-range row makes rankCandidates throw
        // and return nothing. Example: global[0]=0.5, personal[0]=0.1 and x[0]=1 add 0.6 to the
        // result.
        val x = features(features, "features")
        val global = parameters.globalRef(layout)
        val personal = parameters.personalRef(layout)
        var result = 0.0

        for (i in 0 until FEATURE_COUNT) {
            result += (global[i] + personal[i]) * x[i]
        }
        return requireFinite(result, "score")
    }

    /**
     * The sort is stable, so rows with equal scores keep their input order. compareByDescending
     * calls the selector for both sides of each comparison, so featuresOf and score run many times
     * per row.
     */
    fun <T> rankCandidates(
        rows: List<T>,
        parameters: Parameters,
        layout: Layout,
        featuresOf: (T) -> DoubleArray,
    ): List<T> = rows.sortedByDescending { score(featuresOf(it), parameters, layout) }

    /**
     * Compute the pairwise logistic-loss gradient with L2 regularization and norm clipping.
     * Formula: gradient = -(positive - negative) * sigmoid(-margin) + weights * l2
     */
    fun pairwiseGradient(
        weights: DoubleArray,
        positive: DoubleArray,
        negative: DoubleArray,
        l2: Double,
        clipNorm: Double,
        globalWeights: DoubleArray? = null,
    ): DoubleArray {
        val w = vector(weights, "weights")
        // When no global row is given, the margin depends only on w.
        val global = if (globalWeights == null) {
            DoubleArray(FEATURE_COUNT)
        } else {
            vector(globalWeights, "global_weights")
        }
        val pos = features(positive, "positive")
        val neg = features(negative, "negative")
        requireFinite(l2, "l2")
        requireFinite(clipNorm, "clip_norm")
        require(l2 >= 0.0) { "l2 must be finite and non-negative" }
        require(clipNorm > 0.0) { "clip_norm must be finite and positive" }

        val diff = DoubleArray(FEATURE_COUNT).also { result ->
            for (i in 0 until FEATURE_COUNT) result[i] = pos[i] - neg[i]
        }
        // The margin is the difference in combined-weight score between the positive and negative
        // rows.
        var margin = 0.0
        for (i in 0 until FEATURE_COUNT) {
            margin += (global[i] + w[i]) * diff[i]
        }
        requireFinite(margin, "pairwise margin")
        // sigmoid(-margin), computed in a numerically stable form
        val d = if (margin >= 0.0) {
            val e = exp(-margin)
            e / (e + 1.0)
        } else {
            1.0 / (exp(margin) + 1.0)
        }

        val gradient = DoubleArray(FEATURE_COUNT)
        for (i in 0 until FEATURE_COUNT) {
            // The L2 term uses only w, so it pulls the personal residual toward zero and leaves
            // the global row out.
            gradient[i] = -diff[i] * d + w[i] * l2
        }
        gradient.forEach { value ->
            require(value.isFinite()) { "gradient must contain only finite values" }
        }

        // Example: a norm of 2 with clipNorm 0.5 gives scale 0.25, which keeps the direction but
        // brings the length down to 0.5.
        val norm = euclideanNorm(gradient)
        if (norm > clipNorm) {
            val scale = clipNorm / norm
            for (i in 0 until FEATURE_COUNT) gradient[i] *= scale
        }
        return gradient
    }

    /**
     * Dividing by the largest magnitude before squaring stops very large values from overflowing.
     * Example: [3, 4] gives maxAbs 4, scaled squares 0.5625+1=1.5625, sqrt 1.25, and 4*1.25=5.
     */
    private fun euclideanNorm(values: DoubleArray): Double {
        var maxAbs = 0.0
        for (value in values) maxAbs = max(maxAbs, abs(value))
        if (maxAbs == 0.0) return 0.0

        var scaledSquares = 0.0
        for (value in values) {
            val scaled = value / maxAbs
            scaledSquares += scaled * scaled
        }
        return maxAbs * sqrt(scaledSquares)
    }

    // Local application of pairwise SGD to the personal weights: clipped gradient descent + l2 shrink, with a per-weight hard-clip of [-max_abs_delta, max_abs_delta]
    fun applyPairwiseSgd(
        parameters: Parameters,
        layout: Layout,
        positive: DoubleArray,
        negative: DoubleArray,
        learningRate: Double,
        l2: Double,
        clipNorm: Double,
        maxAbsDelta: Double,
    ): Parameters {
        // l2 and clipNorm are checked inside pairwiseGradient.
        requireFinite(learningRate, "learning_rate")
        requireFinite(maxAbsDelta, "max_abs_delta")
        require(learningRate > 0.0) { "learning_rate must be finite and positive" }
        require(maxAbsDelta > 0.0) { "max_abs_delta must be finite and positive" }
        val personal = parameters.personal(layout)
        val global = parameters.global(layout)
        val gradient = pairwiseGradient(personal, positive, negative, l2, clipNorm, globalWeights = global)
        val updated = DoubleArray(FEATURE_COUNT)
        for (i in 0 until FEATURE_COUNT) {
            // The bound applies to the resulting weight, not to the size of the step. Example:
            // personal 0.2, gradient -0.5 and rate 0.1 give 0.25, which is clamped to 0.2 when
            // maxAbsDelta is 0.2.
            updated[i] = min(maxAbsDelta, max(-maxAbsDelta, personal[i] - gradient[i] * learningRate))
        }
        updated.forEach { value ->
            require(value.isFinite()) { "updated personal weights must contain only finite values" }
        }
        return parameters.withPersonal(layout, updated)
    }
}
