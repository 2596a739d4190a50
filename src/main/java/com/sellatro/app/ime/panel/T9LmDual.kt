/*
 * Routes scoring between two sources: get and fill always go to base, while getL and fillL use
 * sent once it is set, else base.
 */
package com.sellatro.app.ime.panel

/** 双路路由器：给 [PinyinEngine.setLmSource] 的门面。get/fill 走底座；getL/fillL 优先走整句模型，
 *  整句模型未就绪时落底座。 */
internal class T9LmDual(
    val base: T9LmSource,
    @Volatile var sent: T9LmSource? = null,
) : T9LmSource {
    override fun get(ctx: String, text: String): DoubleArray? = base.get(ctx, text)
    override fun fill(ctx: String, texts: List<String>): Boolean = base.fill(ctx, texts)
    /**
     * Because sent is volatile and read once per call, a later assignment switches routing without
     * locking.
     */
    override fun getL(ctx: String, text: String): Double? = (sent ?: base).getL(ctx, text)
    override fun fillL(ctx: String, texts: List<String>): Boolean = (sent ?: base).fillL(ctx, texts)
}
