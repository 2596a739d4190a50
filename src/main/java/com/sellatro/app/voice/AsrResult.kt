/*
 * One recognized text; isFinal separates final results from partial ones.
 */
package com.sellatro.app.voice

data class AsrResult(val text: String, val isFinal: Boolean)
