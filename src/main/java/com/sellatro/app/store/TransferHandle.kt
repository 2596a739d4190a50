/*
 * Volatile fields let any thread call cancel() and reach whatever Call or closer is attached at
 * that moment.
 */
package com.sellatro.app.store

import java.io.Closeable
import okhttp3.Call

/** 进行中传输的取消句柄。cancel() 把 cancelled 置位，并关掉底层 Call/closer。 */
class TransferHandle {
    @Volatile var cancelled: Boolean = false
        private set
    internal @Volatile var call: Call? = null
    internal @Volatile var closer: Closeable? = null
    fun cancel() {
        cancelled = true
        call?.cancel()
        // Errors thrown while closing are swallowed.
        runCatching { closer?.close() }
    }
}
