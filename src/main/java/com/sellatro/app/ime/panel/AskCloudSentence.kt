package com.sellatro.app.ime.panel

/** Asks the cloud pinyin service for a sentence for the given input. */
internal suspend fun askCloudSentence(input: String, layout: String, token: String): String? =
    CloudPinyinClient.rime(input, layout, token)
