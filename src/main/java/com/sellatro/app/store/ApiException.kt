package com.sellatro.app.store

/** Typed API failure: `code` is the machine-readable error, `message` the text shown to the user,
 *  `serverCode` the server's own error code (empty by default). */
class ApiException(
    val code: String,
    override val message: String,
    val serverCode: String = ""
) : Exception(message)
