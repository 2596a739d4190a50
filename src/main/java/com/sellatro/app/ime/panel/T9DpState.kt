/*
 * Mutable decoding state: a score and several reassignable text fields.
 */
package com.sellatro.app.ime.panel

internal class T9DpState(var score: Double, var text: String, var lastWord: String, var cuts: String,
                         var lw2: String = "")
