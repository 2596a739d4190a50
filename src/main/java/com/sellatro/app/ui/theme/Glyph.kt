package com.sellatro.app.ui.theme

/**
 * File-private; equality compares all seven constructor fields.
 */
private data class Glyph(val kind:String, val value:String, val points:Float, val resource:Int, val width:Float, val height:Float, val weight:String)
