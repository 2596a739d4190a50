/*
 * One codec poll result: optional encoded bytes plus an end-of-stream flag.
 */
package com.sellatro.app.voice

data class OpusOutput(val bytes: ByteArray?, val eos: Boolean = false)
