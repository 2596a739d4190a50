package com.sellatro.app.ui.theme

/**
 * Module-visible so AppleGlyphs.kt builds its table from this one copy; equality compares all
 * seven constructor fields. kind is "text" or "sf-symbol". points is the size the drawable was made
 * for. width and height are used as dp.
 */
internal data class Glyph(val kind:String, val value:String, val points:Float, @param:androidx.annotation.DrawableRes val resource:Int, val width:Float, val height:Float, val weight:String = "regular")
