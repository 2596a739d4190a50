/*
 * Turns one ranking candidate and its options into a 16-slot feature vector with a matching
 * observed mask, for ranking by the caller. extract first validates the input and throws on
 * malformed data. It then excludes sensitive requests or empty text, and always fills the score
 * and key-coverage slots. Optional evidence fills further slots only when it matches the
 * candidate, input and session and is still fresh; context strength also needs a matching proof.
 * The count, finite and logCount helpers enforce ranges and scale counts into [0,1].
 */
package com.sellatro.app.learn

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln1p
import kotlin.math.min

object RankFeatures {
    const val FEATURE_SCHEMA = 2
    const val MAPPING_VERSION = 1
    /**
     * Neutral midpoint of the atan score mapping, which also maps a score of 0 to 0.5.
     */
    const val BASELINE_MISSING = 0.5
    /**
     * A score equal to this scale maps to 0.5 + atan(1)/π = 0.75, and -8 maps to 0.25.
     */
    const val ANDROID_SCORE_SCALE = 8.0
    const val MAX_EVIDENCE_AGE_MS = 5 * 60_000L
    /**
     * Bounds both the age of a context snapshot and its capture-to-expiry window.
     */
    const val MAX_CONTEXT_AGE_MS = 2_000L

    private const val LENGTH_CAP = 32.0
    private const val PUBLIC_FREQ_CAP = 1_000_000.0
    private const val PERSONAL_FREQ_CAP = 10_000.0
    private const val NEGATIVE_FEEDBACK_CAP = 20.0
    private const val RECENCY_DECAY_DAYS = 30.0

    enum class Stratum(val wire: String) { COMPLETE("complete"), PARTIAL("partial"), EXCLUDED("excluded") }
    enum class ScoreSource(val wire: String) { ANDROID_UNIFIED("android-unified-score"), MISSING("missing") }

    /**
     * Half-open span [start, end) over the consumed input; spans must tile it contiguously from 0.
     */
    class ParseToken(val start: Int, val end: Int, val initial: Boolean)

    class ContextSnapshot(
        val applicationId: String,
        val editorId: String,
        val revision: Long,
        val capturedAtMs: Long,
        val expiresAtMs: Long,
        val strength: Double,
    )

    class ContextProof(
        val applicationId: String,
        val editorId: String,
        val revision: Long,
    )

    /**
     * Each null field leaves its feature slot at 0.0 and unobserved; a mismatched or stale
     * Evidence is dropped whole.
     */
    class Evidence(
        val candidateText: String,
        val input: String,
        val sessionId: String,
        val capturedAtMs: Long,
        val expiresAtMs: Long,
        val tokens: List<ParseToken>? = null,
        val publicCount: Long? = null,
        val personalCount: Long? = null,
        val negativeCount: Long? = null,
        val ageDays: Double? = null,
        val dictionaryHit: Boolean? = null,
        val phraseHit: Boolean? = null,
        val voiceEvidence: Boolean? = null,
        val pasteEvidence: Boolean? = null,
        val context: ContextSnapshot? = null,
    )

    class Options(
        val input: String,
        val layout: RankContract.Layout,
        val ordinal: Int,
        val nowMs: Long,
        val sessionId: String,
        val sensitive: Boolean,
        val evidence: Evidence? = null,
        val contextProof: ContextProof? = null,
    )

    class Candidate(
        val text: String,
        val consume: Int,
        val unifiedScore: Double? = null,
        // Null means absent; only an explicit false counts against completeness.
        val fullKey: Boolean? = null,
        val pred: Boolean? = null,
    )

    /**
     * features and observed are index-parallel; an unobserved slot holds 0.0, except slot 0, which
     * holds BASELINE_MISSING.
     */
    class Result(
        val features: DoubleArray,
        val observed: BooleanArray,
        val eligible: Boolean,
        val stratum: Stratum,
        val scoreSource: ScoreSource,
        val originalOrdinal: Int,
        val reason: String,
    ) {
        val featureSchema: Int get() = FEATURE_SCHEMA
        val mappingVersion: Int get() = MAPPING_VERSION
    }

    /**
     * Throws IllegalArgumentException for a name not in FEATURE_NAMES instead of returning -1.
     */
    fun indexOf(name: String): Int = RankContract.FEATURE_NAMES.indexOf(name).also {
        require(it >= 0) { "未知特征名：$name" }
    }

    fun extract(candidate: Candidate, options: Options): Result {
        // Malformed arguments throw, while policy cases such as sensitive or empty text return an
        // excluded Result.
        require(validInput(options.input, options.layout)) { "layout/input mismatch" }
        count(options.ordinal.toLong(), "ordinal")
        count(options.nowMs, "nowMs")
        require(options.sessionId.isNotEmpty()) { "sessionId must not be empty" }
        val features = DoubleArray(16)
        val observed = BooleanArray(16)
        // Runs before consume is checked, so a sensitive request returns with every slot at 0.0
        // and unobserved.
        if (options.sensitive) return excluded(features, observed, options, "sensitive")
        val consume = count(candidate.consume.toLong(), "consume")
        require(consume <= options.input.length) { "consume exceeds input" }
        if (options.input.isEmpty() || candidate.text.isEmpty()) {
            return excluded(features, observed, options, "not-composing-text")
        }
        var scoreSource = ScoreSource.MISSING
        // Without a score, slot 0 gets the baseline but observed[0] stays false.
        candidate.unifiedScore?.let {
            val score = finite(it, "unifiedScore")
            scoreSource = ScoreSource.ANDROID_UNIFIED
            features[0] = 0.5 + atan(score / ANDROID_SCORE_SCALE) / PI
            observed[0] = true
        } ?: run { features[0] = BASELINE_MISSING }

        // A null fullKey or pred does not block completeness. Example: input "nihao", consume 5
        // and pred null gives 1.0; consume 2 gives 0.0, and slot 2 becomes 0.4.
        val full = consume == options.input.length.toLong() && candidate.fullKey != false && candidate.pred != true
        features[1] = if (full) 1.0 else 0.0
        features[2] = consume.toDouble() / options.input.length.toDouble()
        // Counts code points, so a surrogate pair is one character. Example: length 3 gives
        // ln4/ln33 ≈ 0.40, and 32 or more gives 1.0.
        features[3] =
            logCount(candidate.text.codePointCount(0, candidate.text.length).toLong(), LENGTH_CAP, "candidateLength")
        features[4] = logCount(options.input.length.toLong(), LENGTH_CAP, "codeLength")
        observed[1] = true
        observed[2] = true
        observed[3] = true
        observed[4] = true
        val stratum = if (full) Stratum.COMPLETE else Stratum.PARTIAL
        // With no evidence, the result is eligible and only slots 0–4 are filled.
        val evidence = options.evidence ?: return result(features, observed, stratum, scoreSource, options, "ok")
        count(evidence.capturedAtMs, "capturedAtMs")
        count(evidence.expiresAtMs, "expiresAtMs")
        // Stale or mismatched evidence is discarded quietly with a reason and is not thrown.
        // Example: captured at 0 with nowMs 300_001 exceeds the five-minute bound.
        if (evidence.candidateText != candidate.text || evidence.input != options.input ||
            evidence.sessionId != options.sessionId || evidence.capturedAtMs > options.nowMs ||
            evidence.expiresAtMs < options.nowMs || evidence.expiresAtMs < evidence.capturedAtMs ||
            options.nowMs - evidence.capturedAtMs > MAX_EVIDENCE_AGE_MS
        ) return result(features, observed, stratum, scoreSource, options, "evidence-discarded")
        evidence.tokens?.let { tokens ->
            require(tokens.isNotEmpty()) { "tokens must not be empty" }
            // cursor tracks where the next token must start. Example: consume 3 with (0,1,initial)
            // and (1,3,full) passes and sets slot 6.
            var cursor = 0L; var initials = 0; var fulls = 0
            for (token in tokens) {
                val start = count(token.start.toLong(), "token.start")
                val end = count(token.end.toLong(), "token.end")
                require(start == cursor && end > start && end <= consume) { "invalid contiguous parse evidence" }
                if (token.initial) initials++ else fulls++
                cursor = end
            }
            // With consume 0, any token fails the end > start and end <= 0 check above and throws.
            require(cursor == consume) { "parse does not cover consumed input" }
            // All-initial parses set slot 5, mixed parses set slot 6, and all-full parses leave
            // both at 0.0 but still observed.
            features[5] = if (initials > 0 && fulls == 0) 1.0 else 0.0
            features[6] = if (initials > 0 && fulls > 0) 1.0 else 0.0
            observed[5] = true
            observed[6] = true
        }
        // Example: publicCount 999 gives ln1000/ln1000001 ≈ 0.5.
        evidence.publicCount?.let { features[7] = logCount(it, PUBLIC_FREQ_CAP, "publicCount"); observed[7] = true }
        evidence.personalCount?.let { features[8] = logCount(it, PERSONAL_FREQ_CAP, "personalCount"); observed[8] = true }
        evidence.negativeCount?.let { features[15] = logCount(it, NEGATIVE_FEEDBACK_CAP, "negativeCount"); observed[15] = true }
        evidence.ageDays?.let {
            val age = finite(it, "ageDays")
            require(age >= 0.0) { "ageDays must be nonnegative" }
            // Decays with age: 0 days gives 1.0, and 30 days gives e⁻¹ ≈ 0.37.
            features[9] = exp(-age / RECENCY_DECAY_DAYS)
            observed[9] = true
        }
        evidence.dictionaryHit?.let { features[10] = if (it) 1.0 else 0.0; observed[10] = true }
        evidence.phraseHit?.let { features[11] = if (it) 1.0 else 0.0; observed[11] = true }
        evidence.voiceEvidence?.let { features[12] = if (it) 1.0 else 0.0; observed[12] = true }
        evidence.pasteEvidence?.let { features[13] = if (it) 1.0 else 0.0; observed[13] = true }
        evidence.context?.let { snapshot ->
            val proof = options.contextProof ?: return result(features, observed, stratum, scoreSource, options, "context-discarded")
            require(proof.applicationId.isNotEmpty() && proof.editorId.isNotEmpty() &&
                snapshot.applicationId.isNotEmpty() && snapshot.editorId.isNotEmpty()) { "empty context identity" }
            count(proof.revision, "proof.revision"); count(snapshot.revision, "context.revision")
            val cap = count(snapshot.capturedAtMs, "context.capturedAtMs")
            val cep = count(snapshot.expiresAtMs, "context.expiresAtMs")
            // Identity must match the proof exactly; both the snapshot's age at nowMs and its
            // lifetime must stay within MAX_CONTEXT_AGE_MS.
            if (snapshot.applicationId != proof.applicationId || snapshot.editorId != proof.editorId ||
                snapshot.revision != proof.revision || cap > options.nowMs || cep < options.nowMs ||
                cep < cap || options.nowMs - cap > MAX_CONTEXT_AGE_MS || cep - cap > MAX_CONTEXT_AGE_MS
            ) return result(features, observed, stratum, scoreSource, options, "context-discarded")
            val strength = finite(snapshot.strength, "context.strength")
            // An out-of-range strength throws instead of discarding the context.
            require(strength in 0.0..1.0) { "context.strength must be calibrated to [0,1]" }
            features[14] = strength
            observed[14] = true
        }
        return result(features, observed, stratum, scoreSource, options, "ok")
    }

    /**
     * Reports MISSING as the score source even when the candidate carried a unifiedScore.
     */
    private fun excluded(features: DoubleArray, observed: BooleanArray, options: Options, reason: String) =
        Result(features, observed, false, Stratum.EXCLUDED, ScoreSource.MISSING, options.ordinal, reason)

    private fun result(features: DoubleArray, observed: BooleanArray, stratum: Stratum, source: ScoreSource, options: Options, reason: String) =
        Result(features, observed, true, stratum, source, options.ordinal, reason)

    private fun validInput(input: String, layout: RankContract.Layout): Boolean = when (layout) {
        // Each layout allows its own character set; an empty input passes every layout.
        RankContract.Layout.FULL -> input.all { it in 'a'..'z' || it == '\'' }
        RankContract.Layout.T9 -> input.all { it in '2'..'9' }
        RankContract.Layout.DUAL14 -> input.all { it in 'A'..'N' }
    }

    private fun finite(value: Double, label: String): Double {
        require(!value.isInfinite() && !value.isNaN()) { "$label must be finite numeric" }
        return value
    }

    // Upper bound is the largest integer exactly representable as a double.
    private fun count(value: Long, label: String): Long {
        // Negative values throw, so a negative ordinal or consume is rejected before use.
        require(value in 0L..9007199254740991L) { "$label must be a safe nonnegative integer" }
        return value
    }

    /**
     * Scales ln(1+value) by ln(1+cap): 0 gives 0.0, value == cap gives 1.0, and larger values
     * clamp at 1.0.
     */
    private fun logCount(value: Long, cap: Double, label: String): Double =
        min(1.0, ln1p(count(value, label).toDouble()) / ln1p(cap))
}
