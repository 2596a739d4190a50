package com.sellatro.app.ime.panel

/**
 * The emoji renderability check of [emo] as a plain function.
 */
internal fun PinyinState.emojiRenderableCheck(emo: EmojiGlyphs): (String) -> Boolean = emo::renderable
