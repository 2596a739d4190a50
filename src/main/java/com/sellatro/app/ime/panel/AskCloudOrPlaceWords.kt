/*
 * Passes input, the t9 flag and token straight to PlaceWordsClient.lookup and returns its list.
 */
package com.sellatro.app.ime.panel

internal suspend fun askCloudOrPlaceWords(
    input: String,
    t9: Boolean,
    token: String,
): List<String> = PlaceWordsClient.lookup(input, t9, token)
