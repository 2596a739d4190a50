package com.sellatro.app.ime.panel

/** 键盘面板模式：拼音、英文，或语音面板。 */
enum class VMode { PINYIN, EN, VOICE }
