package com.sellatro.app.learn

/**
 * 模型三槽——「当前·上次稳定·待切换」不变量的纯态表达。
 * 用泛型承载模型，版本号由调用方以 versionOf 注入。
 *
 * 不变量：
 * - [current] 即当前在跑的模型；[previous] 是紧邻的一份「上次稳定」；
 * - [pending] 只是把一份新模型**放进去等下次启动 / 明示重启再生效**，不动 current/previous；
 * - 启动时若 pending 就绪 → [promote]：pending 变 current、旧 current 沉到 previous；
 * - current 起不来 → [rollback]：把 previous 顶回 current；
 * - previous 为空 → rollback 后三槽全空，按内置底模兜底。
 *
 * <p>纯数据、无 Android 依赖 → JUnit 可测。
 */
class ModelSlots<T>(
    val current: T? = null,
    val previous: T? = null,
    val pending: T? = null,
) {
    /**
     * 排入待切换槽（等下次启动再生效，不影响当轮）。把 [value] 当 pending 挂上。版本号由调用方给
     * [versionOf]；候选版本已是 current / 已在 pending → 幂等非变化（返回 null，调用方按「无动作」收尾）。
     */
    fun stage(value: T, versionOf: (T) -> String?): ModelSlots<T>? {
        val v = versionOf(value)
        // A null version matches another null version, so staging such a value is a no-op.
        if (current.let { it != null && versionOf(it) == v }) return null
        if (pending.let { it != null && versionOf(it) == v }) return null
        // Staging over an existing pending replaces it. previous is untouched.
        return ModelSlots(current, previous, value)
    }

    /**
     * 待切换就绪 → 启动时推到 current（旧 current 沉到 previous，那就是新的「上次稳定」）。无 pending → null。
     */
    fun promote(): ModelSlots<T>? {
        val np = pending ?: return null
        // When there is no current, previous stays as the stable copy instead of becoming null.
        return ModelSlots(current = np, previous = current ?: previous, pending = null)
    }

    /**
     * current 起不来 → 退回 previous 这份「上次稳定」；previous 为空 → 三槽全空（退回内置底模）。
     * 退回后 previous 与 pending 清空。
     */
    fun rollback(): ModelSlots<T> = ModelSlots(current = previous, previous = null, pending = null)

    /**
     * 撤掉某版本：它若为 pending 直接丢弃；若为 current 则退回 previous（与 [rollback] 同）。两槽都不含
     * 该版本 → null（无动作）。
     */
    fun revoke(version: String, versionOf: (T) -> String?): ModelSlots<T>? {
        val inCurrent = current?.let { versionOf(it) == version } == true
        val inPending = pending?.let { versionOf(it) == version } == true
        if (!inCurrent && !inPending) return null // 该版本两槽都没有 → 无动作
        if (!inCurrent) return ModelSlots(current = current, previous = previous, pending = null)
        // rollback also clears pending, so revoking current also drops a staged model of another
        // version.
        return rollback()
    }

    /** 当前为内置底模（三槽全空）。 */
    val isBundledOnly: Boolean get() = current == null && previous == null && pending == null

    /** 模型版本一句话：`当前 … ｜上一稳定 … ｜待切换 …`，空槽写「—」。 */
    fun describe(versionOf: (T) -> String?): String {
        // A slot whose version is null prints "—", the same as an empty slot.
        fun slot(x: T?) = x?.let(versionOf) ?: "—"
        return "当前 ${slot(current)}｜上一稳定 ${slot(previous)}｜待切换 ${slot(pending)}"
    }
}
