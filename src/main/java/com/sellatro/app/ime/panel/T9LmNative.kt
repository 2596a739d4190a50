package com.sellatro.app.ime.panel

/** JNI 胶水 libt9lm.so 的绑定：会话生命周期 + 跑一次。 */
internal object T9LmNative {
    /** @param arena 是否开 arena */
    @JvmStatic external fun nativeCreate(path: String, threads: Int, arena: Boolean): Long
    @JvmStatic external fun nativeDestroy(h: Long)
    /**
     * h must be a nonzero handle from nativeCreate; zero means no session was created.
     */
    @JvmStatic external fun nativeRun(
        h: Long, ids: IntArray, posid: IntArray, attn: FloatArray,
        sel: IntArray, tgt: IntArray, t: Int, s: Int,
    ): FloatArray
}
