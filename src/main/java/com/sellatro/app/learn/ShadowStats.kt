package com.sellatro.app.learn

/**
 * 影子评估统计——模型只算不改排序时，记录用户所选词在「实际展示」与「模型排序」里的名次（0 起）。
 *
 * 攒够 [TARGET] 条样本再看数字：平均名次差（模型 − 展示）为负说明模型把所选词排得更靠前；
 * 前三命中率对比两种排序。命中上下文证据的样本另记一份（[contextSummary]）。
 *
 * 不可变值，纯函数，无 android 依赖。
 */
class ShadowStats private constructor(private val all: Tally, private val context: Tally) {

    /** 一组样本的累计：条数、名次差之和、两种排序各自的前三命中数。 */
    private data class Tally(val n: Int = 0, val deltaSum: Long = 0, val shownTop3: Int = 0, val modelTop3: Int = 0) {
        fun plus(shown: Int, model: Int) = Tally(
            n + 1,
            deltaSum + (model - shown),
            shownTop3 + (if (shown < TOP) 1 else 0),
            modelTop3 + (if (model < TOP) 1 else 0),
        )

        fun describe(label: String): String {
            if (n == 0) return "$label 0 条，暂无数据"
            val mean = deltaSum.toDouble() / n
            return String.format(
                "%s %d 条｜平均名次差 %+.2f｜前三命中 展示 %.0f%% → 模型 %.0f%%",
                label, n, mean, shownTop3 * 100.0 / n, modelTop3 * 100.0 / n,
            )
        }
    }

    /** 记一次观察；[contextHit] 为真时也计入上下文分组。 */
    fun record(shown: Int, model: Int, contextHit: Boolean): ShadowStats =
        ShadowStats(all.plus(shown, model), if (contextHit) context.plus(shown, model) else context)

    /** 全部样本的一行小结，附是否已攒够 [TARGET] 条。 */
    fun summary(): String =
        all.describe("影子样本") + if (all.n < TARGET) "（未满 $TARGET 条）" else ""

    /** 命中上下文证据的样本小结。 */
    fun contextSummary(): String = context.describe("上下文样本")

    /** 序列化：全部与上下文两组各四个数，逗号分隔。 */
    fun toWire(): String = listOf(all, context)
        .flatMap { listOf(it.n, it.deltaSum, it.shownTop3, it.modelTop3) }.joinToString(",")

    companion object {
        const val TARGET = 200
        private const val TOP = 3

        val EMPTY = ShadowStats(Tally(), Tally())

        /** 反序列化；空、格式不对或数值为负都回到空统计。 */
        fun fromWire(wire: String?): ShadowStats {
            val p = wire?.split(",")?.map { it.trim().toLongOrNull() } ?: return EMPTY
            if (p.size != 8 || p.any { it == null }) return EMPTY
            val v = p.map { it!! }
            fun tally(i: Int): Tally? {
                val (n, sum, s3, m3) = v.subList(i, i + 4)
                if (n < 0 || s3 !in 0..n || m3 !in 0..n || n > Int.MAX_VALUE) return null
                return Tally(n.toInt(), sum, s3.toInt(), m3.toInt())
            }
            return ShadowStats(tally(0) ?: return EMPTY, tally(4) ?: return EMPTY)
        }
    }
}
