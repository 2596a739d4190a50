/*
 * Keeps the personal ranking model's switches, shadow statistics, enabled learning sources and
 * weight vectors in one private SharedPreferences file. save writes the weights as a versioned
 * JSON envelope in the same edit as the schema tag, and optionally the step count. load checks the
 * stored schema tag before calling parse, and parse checks the envelope's own version numbers. On
 * a mismatch or a parse failure, load clears parameters, schema, steps and shadow stats and
 * returns all-zero parameters instead of throwing. The flags are read on their own, and
 * isRankLearning and isShadowEffective combine them.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.learn.RankContract
import com.sellatro.app.learn.ShadowStats
import org.json.JSONArray
import org.json.JSONObject

/**
 * 个性化排序模型的本地存储：开关、影子统计、学习来源与权重参数都存在 SharedPreferences 里。
 */
object RankModelStore {

    private const val TAG = "RankModelStore"
    private const val PREFS = "voiceflow_rank_model"
    private const val K_PARAMETERS = "parameters"
    private const val K_SCHEMA = "schemaVersion"
    // 落盘参数格式标签：标签一变，旧权重自动清零
    const val SCHEMA_VERSION = 2

    private const val K_TRAINED_STEPS = "trainedSteps"

    private const val K_SHADOW_COLLECT = "shadowCollect"

    private const val K_PERSONAL_RANKING_ENABLED = "personalRankingEnabled"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isPersonalRankingEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(K_PERSONAL_RANKING_ENABLED, false)

    fun isShadowCollect(ctx: Context): Boolean =
        prefs(ctx).getBoolean(K_SHADOW_COLLECT, true)

    fun setShadowCollect(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_SHADOW_COLLECT, on).apply()
    }

    // 开了个性化排序或影子收集，都要做 rank 学习。
    fun isRankLearning(ctx: Context): Boolean = isPersonalRankingEnabled(ctx) || isShadowCollect(ctx)

    /**
     * Shadow counts as effective while personal ranking is off, or while it is on and shadow mode
     * is still set. With every default (ranking off), this is true.
     */
    fun isShadowEffective(ctx: Context): Boolean =
        !isPersonalRankingEnabled(ctx) || isShadowMode(ctx)

    fun setPersonalRankingEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_PERSONAL_RANKING_ENABLED, on).apply()
    }

    // 总累计学过多少步。
    fun trainedSteps(ctx: Context): Int = prefs(ctx).getInt(K_TRAINED_STEPS, 0)

    // 缺省 true。
    private const val K_SHADOW = "shadowMode"

    fun isShadowMode(ctx: Context): Boolean = prefs(ctx).getBoolean(K_SHADOW, true)

    fun setShadowMode(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(K_SHADOW, on).apply()
    }

    private const val K_SHADOW_STATS = "shadowStats"

    fun shadowStats(ctx: Context): ShadowStats =
        ShadowStats.fromWire(prefs(ctx).getString(K_SHADOW_STATS, null))

    fun saveShadowStats(ctx: Context, stats: ShadowStats) {
        // Errors while encoding or writing the stats are swallowed with no log, unlike save.
        runCatching { prefs(ctx).edit().putString(K_SHADOW_STATS, stats.toWire()).apply() }
    }

    fun clearShadowStats(ctx: Context) {
        prefs(ctx).edit().remove(K_SHADOW_STATS).apply()
    }

    private const val K_SOURCES = "enabledSources"

    fun enabledSources(ctx: Context): Set<LearningSource> =
        LearningSource.fromWire(prefs(ctx).getString(K_SOURCES, null))

    fun setEnabledSources(ctx: Context, sources: Set<LearningSource>) {
        prefs(ctx).edit().putString(K_SOURCES, LearningSource.toWire(sources)).apply()
    }

    const val MAX_ABS_DELTA = 0.5

    fun load(ctx: Context): RankContract.Parameters {
        val p = prefs(ctx)
        // With no stored parameters, zeros are returned and no other key is touched.
        val raw = p.getString(K_PARAMETERS, null) ?: return RankContract.Parameters.zero()
        // 标签不对 = 旧格式，整体丢弃
        val stored = p.getInt(K_SCHEMA, 0)
        if (stored != SCHEMA_VERSION) {
            Log.i(TAG, "特征协议从 $stored 变成 $SCHEMA_VERSION，丢弃旧权重重新学")
            // A missing schema key reads as 0, so it is discarded like any other mismatch, e.g.
            // stored 0 or 1 against 2. clear also drops trainedSteps and shadow stats, so the step
            // count starts again from 0.
            clear(ctx)
            return RankContract.Parameters.zero()
        }
        // 损坏就退化成全零，不抛异常。
        return runCatching { parse(JSONObject(raw)) }.getOrElse {
            Log.w(TAG, "参数解析失败，退回全零", it)
            clear(ctx)
            RankContract.Parameters.zero()
        }
    }

    // steps 非 null 就一并落，避免额外写一次。
    fun save(ctx: Context, parameters: RankContract.Parameters, steps: Int? = null) {
        runCatching {
            // The weights and the schema tag go through one editor, so a single apply commits them
            // together, and load later finds a tag that matches the weights.
            val e = prefs(ctx).edit()
                .putString(K_PARAMETERS, serialize(parameters).toString())
                .putInt(K_SCHEMA, SCHEMA_VERSION)
            // When steps is null, the previously stored trainedSteps value is left unchanged.
            if (steps != null) e.putInt(K_TRAINED_STEPS, steps)
            e.apply()
        }.onFailure {
            // 落盘失败只记日志，不影响调用方。
            Log.w(TAG, "参数落盘失败", it)
        }
    }

    /**
     * Switches, enabled sources and shadow mode are not reset here.
     */
    fun clear(ctx: Context) {
        prefs(ctx).edit()
            .remove(K_PARAMETERS).remove(K_SCHEMA).remove(K_TRAINED_STEPS).remove(K_SHADOW_STATS).apply()
    }

    const val MAPPING_VERSION = 1

    /**
     * Copies either the personal or the global vector for the layout, keeping element order.
     */
    private fun vecArr(p: RankContract.Parameters, layout: RankContract.Layout, personal: Boolean) =
        JSONArray().apply {
            for (x in (if (personal) p.personal(layout) else p.global(layout))) put(x)
        }

    internal fun serialize(p: RankContract.Parameters): JSONObject = JSONObject()
        .put("featureSchema", SCHEMA_VERSION)
        .put("mappingVersion", MAPPING_VERSION)
        .put(
            "parameters", JSONObject()
                .put("global", JSONObject()
                    .put("t9", vecArr(p, RankContract.Layout.T9, false))
                    .put("full", vecArr(p, RankContract.Layout.FULL, false)))
                .put("personal", JSONObject()
                    .put("t9", vecArr(p, RankContract.Layout.T9, true))
                    .put("full", vecArr(p, RankContract.Layout.FULL, true)))
        )

    // 带版本号时两个版本号必须都与本端一致，否则拒绝。
    internal fun parse(node: JSONObject): RankContract.Parameters {
        val body: JSONObject
        // This is the envelope form written by serialize. featureSchema 2 with mappingVersion 1
        // passes, while absent keys read as -1 and are rejected.
        if (node.has("parameters")) {
            val schema = node.optInt("featureSchema", -1)
            val mapping = node.optInt("mappingVersion", -1)
            if (schema != SCHEMA_VERSION || mapping != MAPPING_VERSION) {
                throw IllegalArgumentException(
                    "模型权重声明的是 featureSchema=$schema/mappingVersion=$mapping，" +
                        "本端要 $SCHEMA_VERSION/$MAPPING_VERSION，拒绝混用"
                )
            }
            body = node.getJSONObject("parameters")
        } else {
            // In the flat form, the global and personal objects must sit at the top level. Any
            // missing object or array throws a JSONException, which load catches.
            body = node   // 平铺无版本号
        }
        return RankContract.Parameters.of(
            parseVec(body, "global", "t9"),
            parseVec(body, "global", "full"),
            parseVec(body, "personal", "t9"),
            parseVec(body, "personal", "full"),
        )
    }

    private fun parseVec(body: JSONObject, group: String, layout: String): DoubleArray {
        val arr = body.getJSONObject(group).getJSONArray(layout)
        // The array length is taken from the JSON as it is, with no size check here.
        return DoubleArray(arr.length()) { arr.getDouble(it) }
    }

    const val L2 = 0.01

    const val CLIP_NORM = 0.5

    const val LEARNING_RATE = 0.05
}
