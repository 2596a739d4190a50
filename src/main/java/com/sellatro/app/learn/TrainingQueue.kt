package com.sellatro.app.learn

/**
 * 个人排序的样本队列——决定什么时候把攒下的样本交去训练。
 *
 * - 暂停（录音中）时不放行训练，样本照收；
 * - 攒满 [BATCH] 条，或距上次训练已过 [MAX_WAIT_MS]，或调用方强制，才放行；
 * - 至多留 [MAX_QUEUED] 条，超出丢最旧的。
 *
 * 不可变值：每个操作返回新队列。时间由调用方传入。
 */
class TrainingQueue<T> private constructor(
    private val items: List<T>,
    private val paused: Boolean,
    private val lastTrainedAt: Long,
) {
    fun withPaused(paused: Boolean): TrainingQueue<T> = TrainingQueue(items, paused, lastTrainedAt)

    fun offerAll(samples: List<T>): TrainingQueue<T> =
        if (samples.isEmpty()) this else TrainingQueue((items + samples).takeLast(MAX_QUEUED), paused, lastTrainedAt)

    fun shouldTrain(nowMs: Long, force: Boolean): Boolean =
        !paused && items.isNotEmpty() &&
            (force || items.size >= BATCH || nowMs - lastTrainedAt >= MAX_WAIT_MS)

    /** 取走全部样本，并把上次训练时间记为 [nowMs]。 */
    fun drain(nowMs: Long): Pair<List<T>, TrainingQueue<T>> = items to TrainingQueue(emptyList(), paused, nowMs)

    fun cleared(): TrainingQueue<T> = TrainingQueue(emptyList(), paused, lastTrainedAt)

    companion object {
        const val BATCH = 16
        const val MAX_WAIT_MS = 5 * 60_000L
        const val MAX_QUEUED = 256

        fun <T> startingAt(nowMs: Long): TrainingQueue<T> = TrainingQueue(emptyList(), false, nowMs)
    }
}
