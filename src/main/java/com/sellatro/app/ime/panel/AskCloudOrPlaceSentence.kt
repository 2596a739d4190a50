/*
 * Forwards input, layout and token to CloudPinyinClient.rime and returns its result unchanged.
 */
package com.sellatro.app.ime.panel

internal suspend fun askCloudOrPlaceSentence(
    input: String,
    layout: String,
    token: String,
): String? = CloudPinyinClient.rime(input, layout, token)
