/*
 * Keeps an immutable ledger for one epoch (rounds joined, ε and δ spent, last day joined) and
 * decides whether one more round fits. Callers ask canJoin, then call record, which reruns the
 * same checks and returns a new instance; startNewEpoch resets the ledger. toWire and fromWire
 * move the state as five comma-separated fields. Unreadable text falls back to FRESH, and readable
 * but invalid numbers fall back to EXHAUSTED.
 */
package com.sellatro.app.learn

/**
 * 隐私预算 —— 只记录与执行。每轮参与都把「这一轮的隐私账」记在这里；预算不够就拒绝，不做悄悄的修剪。
 *
 * 总上限：至多 [TOTAL_ROUNDS] 轮、总 ε ≤ [EPSILON_CAP]、总 δ ≤ [DELTA_CAP]；
 * 同一「日」（以毫秒时间戳 / 86_400_000，纯函数可测）至多 1 轮。任一不够 → [canJoin] 返回具体原因，
 * UI 据此显示「预算用完」。
 *
 * 纯函数：所有时间通过参数传入（测试可控），无 android 依赖。[Decision] 给出拒绝的**原因**，UI 显示
 * 时才好说话（「今天已参与过一轮」与「总预算用完」的提示不同）。
 */
class PrivacyBudget private constructor(
    val epoch: Int,
    val roundsJoined: Int,
    val epsilonSpent: Double,
    val deltaSpent: Double,
    /** 上次参与对应的「天数」（毫秒时间戳 / 86_400_000）；-1L = 本期从未参与。 */
    val lastJoinedDay: Long,
) {
    /** 再参与一轮前的判定；非 [Decision.OK] 即拒绝。 */
    enum class Decision { OK, DAILY_QUOTA_USED, TOTAL_ROUNDS_USED, EPSILON_EXHAUSTED, DELTA_EXHAUSTED }

    /** 本期还能参与的轮数（尚不考虑 ε/δ/当日配额，那些靠 [canJoin] 判）。 */
    val roundsRemaining: Int get() = (TOTAL_ROUNDS - roundsJoined).coerceAtLeast(0)

    /** 现在能否再贡献一轮？给出（若不能）具体原因便于 UI。 */
    fun canJoin(nowMs: Long, roundEpsilon: Double, roundDelta: Double): Decision {
        // Invalid per-round costs throw IllegalArgumentException instead of yielding a Decision,
        // and zero counts as invalid.
        require(roundEpsilon > 0 && !roundEpsilon.isInfinite() && !roundEpsilon.isNaN()) { "单轮 ε 必须是有限正数" }
        require(roundDelta > 0 && !roundDelta.isInfinite() && !roundDelta.isNaN()) { "单轮 δ 必须是有限正数" }
        // Checks run in a fixed order and the first failure wins, so a ledger that is out of
        // rounds and also used today reports TOTAL_ROUNDS_USED.
        if (roundsJoined >= TOTAL_ROUNDS) return Decision.TOTAL_ROUNDS_USED
        // The -1 sentinel skips this check; otherwise, with lastJoinedDay 19000, a call at 19000 *
        // 86_400_000 + 5 ms is refused.
        if (lastJoinedDay >= 0 && dayOf(nowMs) == lastJoinedDay) return Decision.DAILY_QUOTA_USED
        // The caps are inclusive: 7.5 spent plus 0.5 gives exactly 8.0, which passes.
        if (epsilonSpent + roundEpsilon > EPSILON_CAP) return Decision.EPSILON_EXHAUSTED
        if (deltaSpent + roundDelta > DELTA_CAP) return Decision.DELTA_EXHAUSTED
        return Decision.OK
    }

    /** 记一轮：扣 ε/δ、轮数 +1、记下当天。前提是 [canJoin] 返回 OK——这里再失败就抛（当作逻辑错误，不静默修剪）。 */
    fun record(nowMs: Long, roundEpsilon: Double, roundDelta: Double): PrivacyBudget {
        // Reusing canJoin means record also throws on invalid costs, and any non-OK result becomes
        // an exception naming the decision.
        val d = canJoin(nowMs, roundEpsilon, roundDelta)
        require(d == Decision.OK) { "不该记账：${d}" }
        return PrivacyBudget(
            epoch = epoch,
            roundsJoined = roundsJoined + 1,
            epsilonSpent = epsilonSpent + roundEpsilon,
            deltaSpent = deltaSpent + roundDelta,
            lastJoinedDay = dayOf(nowMs),
        )
    }

    /** 开新一期：轮数/ε/δ/天数清零。这里只提供原语。 */
    fun startNewEpoch(): PrivacyBudget = PrivacyBudget(epoch + 1, 0, 0.0, 0.0, -1L)

    /** 给界面看的一行小字。 */
    fun summary(): String {
        // With ε 1.5 and δ 2e-7 this renders "ε 1.500/8.0｜δ 2.00e-07/1e-06".
        val e = String.format("ε %.3f/%.1f｜δ %.2e/%.0e", epsilonSpent, EPSILON_CAP, deltaSpent, DELTA_CAP)
        return "第 $epoch 期｜已参与 $roundsJoined/$TOTAL_ROUNDS 轮｜$e"
    }

    /** 序列化：epoch,roundsJoined,epsilonSpent,deltaSpent,lastJoinedDay（逗号分隔）。 */
    fun toWire(): String =
        listOf(epoch, roundsJoined, epsilonSpent, deltaSpent, lastJoinedDay).joinToString(",")

    companion object {
        const val EPSILON_CAP = 8.0
        const val DELTA_CAP = 1e-6
        const val TOTAL_ROUNDS = 8
        /** 一天的毫秒数。 */
        private const val MILLIS_PER_DAY = 86_400_000L

        // Integer division gives fixed 86,400,000 ms buckets regardless of time zone, so
        // 86_399_999 is day 0 and 86_400_000 is day 1.
        fun dayOf(nowMs: Long): Long = nowMs / MILLIS_PER_DAY

        /** 干净起点：第 1 期、空账、从没参与过。 */
        val FRESH = PrivacyBudget(epoch = 1, roundsJoined = 0, epsilonSpent = 0.0, deltaSpent = 0.0, lastJoinedDay = -1)

        /** 全用完（数值非法时的兜底）。 */
        val EXHAUSTED = PrivacyBudget(epoch = 1, roundsJoined = TOTAL_ROUNDS, epsilonSpent = EPSILON_CAP, deltaSpent = DELTA_CAP, lastJoinedDay = -1)

        /** 反序列化；解析不了的回干净起点，数值非法的按预算用完处理。 */
        fun fromWire(wire: String?): PrivacyBudget {
            if (wire.isNullOrBlank()) return FRESH
            val p = wire.split(",")
            // A wrong field count, such as a trailing comma that makes six parts, resets to FRESH
            // rather than exhausting the budget.
            if (p.size != 5) return FRESH
            val epoch = p[0].trim().toIntOrNull() ?: return FRESH
            val rounds = p[1].trim().toIntOrNull() ?: return FRESH
            val eps = p[2].trim().toDoubleOrNull() ?: return FRESH
            val delta = p[3].trim().toDoubleOrNull() ?: return FRESH
            val day = p[4].trim().toLongOrNull() ?: return FRESH
            // 校验：epoch≥1、rounds≥0、ε/δ 有限且非负、day≥-1，否则按预算用完处理。
            if (epoch < 1 || rounds < 0 || eps < 0 || delta < 0 ||
                eps.isInfinite() || eps.isNaN() || delta.isInfinite() || delta.isNaN() || day < -1
            ) return EXHAUSTED
            // Values above the caps pass here, and canJoin refuses them later; for example, rounds
            // 9 yields TOTAL_ROUNDS_USED.
            return PrivacyBudget(epoch, rounds, eps, delta, day)
        }
    }
}
