/*
 * Functional interface, so a lambda can adapt any model-running call.
 */
package com.sellatro.app.ime.panel

/** 跑一次模型的抽象：入 ids/posid/attn/sel/tgt 与 t、s，出展平的浮点结果。 */
fun interface T9LmBackend {
    fun run(ids: IntArray, posid: IntArray, attn: FloatArray, sel: IntArray, tgt: IntArray, t: Int, s: Int): FloatArray
}
