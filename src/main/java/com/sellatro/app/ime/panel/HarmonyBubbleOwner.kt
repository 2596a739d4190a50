package com.sellatro.app.ime.panel

/** Process-wide serial used to tag bubble owners. */
private object HarmonyBubbleOwner { var serial = 0L }
