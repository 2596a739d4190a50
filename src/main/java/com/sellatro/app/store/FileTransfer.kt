package com.sellatro.app.store

// Size limit for a file transfer, and the message shown when a file exceeds it.
const val TRANSFER_MAX_BYTES = 50L * 1024 * 1024
/**
 * 50L * 1024 * 1024 = 52,428,800 bytes, and this message must match that limit.
 */
const val TRANSFER_TOO_BIG_MSG = "超过 50MB，暂不支持传输"
