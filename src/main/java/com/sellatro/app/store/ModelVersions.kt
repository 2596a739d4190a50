/*
 * Keeps three versioned ranking-parameter slots (current, previous, pending) as JSON strings in a
 * private SharedPreferences file. Each change (stage, promote, rollback, revoke) reads all three
 * slots into a ModelSlots, lets it compute the next arrangement, then writes all three back
 * through save. ModelSlots decides the transitions and this object only stores them. A slot that
 * is missing or fails to parse reads as null, and effective falls back to the bundled zero
 * parameters, so ranking always has a recipe.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.sellatro.app.learn.ModelSlots
import com.sellatro.app.learn.RankContract
import org.json.JSONObject

/**
 * 公共模型版本记录——当前版、上一版、待生效版三个槽位。
 *
 * 把纯逻辑 [ModelSlots] 和 [RankModelStore] 粘在一起：纯逻辑管「接受、切换、回退三件事怎么翻转」，
 * 这里管「怎么把食谱真的写进 SharedPreferences」。
 *
 * 食谱复用 [RankModelStore] 已经定好的 JSON 格式。
 */
object ModelVersions {

    private const val PREFS = "voiceflow_model_versions"
    private const val TAG = "ModelVersions"

    /** 随包零增量食谱的版本号。 */
    const val BUNDLED_VERSION: String = "bundled-zero"

    /** 一份带版本号的食谱——存的时候连版本号一起存，不存裸的权重表。 */
    class Versioned(val modelVersion: String, val parameters: RankContract.Parameters)

    /**
     * ModelSlots is generic, so it compares and labels entries only through this version-string
     * extractor, passed to stage, revoke and describe.
     */
    private val versionOf: (Versioned) -> String = { it.modelVersion }

    /** 装机默认的食谱——零增量。 */
    fun bundled(): Versioned = Versioned(BUNDLED_VERSION, RankContract.Parameters.zero())

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Each key is also the SharedPreferences key, so renaming one leaves data already stored under
     * the old name unread.
     */
    enum class Slot(internal val key: String) { CURRENT("current"), PREVIOUS("previous"), PENDING("pending") }

    /** 读一个槽位；没存过或数据坏了都返回 null。 */
    fun read(ctx: Context, slot: Slot): Versioned? {
        val raw = prefs(ctx).getString(slot.key, null) ?: return null
        // Stored form is {"modelVersion": ..., "body": <RankModelStore JSON>}. Any exception,
        // whether bad JSON, a missing field or RankModelStore.parse throwing, is logged and
        // returns null, the same as an empty slot.
        return runCatching {
            val o = JSONObject(raw)
            Versioned(o.getString("modelVersion"), RankModelStore.parse(o.getJSONObject("body")))
        }.onFailure { Log.w(TAG, "槽位 ${slot.key} 读取失败，当它不存在", it) }.getOrNull()
    }

    private fun write(ctx: Context, slot: Slot, value: Versioned?) {
        runCatching {
            val edit = prefs(ctx).edit()
            if (value == null) {
                // A null slot removes the key rather than storing a marker, so a later read sees
                // it as absent.
                edit.remove(slot.key)
            } else {
                val o = JSONObject()
                    .put("modelVersion", value.modelVersion)
                    .put("body", RankModelStore.serialize(value.parameters))
                edit.putString(slot.key, o.toString())
            }
            // apply persists asynchronously. A failure inside this block is only logged, and the
            // caller is not told.
            edit.apply()
        }.onFailure { Log.w(TAG, "槽位 ${slot.key} 写入失败", it) }
    }

    /**
     * 当前应该参与排序的食谱。永远不会为空——没下发过模型就返回随包的零增量。
     */
    fun effective(ctx: Context): Versioned = read(ctx, Slot.CURRENT) ?: bundled()

    private fun slots(ctx: Context) =
        ModelSlots(read(ctx, Slot.CURRENT), read(ctx, Slot.PREVIOUS), read(ctx, Slot.PENDING))

    /**
     * Each slot is written by its own editor and apply call, in the order previous, current,
     * pending.
     */
    private fun save(ctx: Context, next: ModelSlots<Versioned>) {
        write(ctx, Slot.PREVIOUS, next.previous)
        write(ctx, Slot.CURRENT, next.current)
        write(ctx, Slot.PENDING, next.pending)
    }

    /**
     * 接收一个已校验通过的模型包，放进待生效槽位。
     * 返回是否被收下。
     */
    fun stage(ctx: Context, accepted: ModelPackage.Verdict.Accepted): Boolean {
        // ModelSlots.stage returns null when it refuses the package. Nothing is saved then, and
        // the caller gets false.
        val next = slots(ctx).stage(Versioned(accepted.manifest.modelVersion, accepted.parameters), versionOf)
            ?: return false
        save(ctx, next)
        return true
    }

    /** 等着生效的模型；没有就是 null。 */
    fun pending(ctx: Context): Versioned? = read(ctx, Slot.PENDING)

    /**
     * 把待生效的模型切成当前版。
     * 返回切过去的那版；没有待生效模型时返回 null 且当前模型不变。
     */
    fun promoteAtBoundary(ctx: Context): Versioned? {
        // With nothing pending, promote gives null and storage is left untouched.
        val next = slots(ctx).promote() ?: return null
        save(ctx, next)
        Log.i(TAG, "切换到公共模型 ${next.current?.modelVersion}")
        return next.current
    }

    /**
     * 回退到上一版。上一版没有了就回到随包版本。
     */
    fun rollback(ctx: Context): Versioned {
        // rollback always yields slots. A null current there means no downloaded model is left, so
        // the bundled recipe is reported.
        val next = slots(ctx).rollback()
        save(ctx, next)
        val restored = next.current ?: bundled()
        Log.i(TAG, "回退到公共模型 ${restored.modelVersion}")
        return restored
    }

    /** 撤回指定版本的公共模型。返回槽位是否有变化。 */
    fun revoke(ctx: Context, modelVersion: String): Boolean {
        val next = slots(ctx).revoke(modelVersion, versionOf) ?: return false
        save(ctx, next)
        // A null current is logged as BUNDLED_VERSION because effective will serve the bundled
        // recipe in that case.
        val cur = next.current?.modelVersion ?: BUNDLED_VERSION
        Log.i(TAG, "撤回公共模型 $modelVersion，现在是 $cur")
        return true
    }

    /** 清空所有槽位。 */
    fun clear(ctx: Context) {
        // This wipes the whole file, so every slot reads null and effective returns bundled().
        prefs(ctx).edit().clear().apply()
    }

    /** 状态文案：当前什么版本，上一版什么，还有没有等着生效的。 */
    fun describe(ctx: Context): String {
        val s = slots(ctx)
        // When isBundledOnly is true, a fixed label replaces the per-slot description.
        if (s.isBundledOnly) return "随包基础版（无下发模型）"
        return s.describe(versionOf)
    }
}
