package com.sellatro.app.ime.panel

/** A dictionary word, optionally pinned to the top. */
data class DomainWord(
  val text: String,
  val topPinned: Boolean,
)
