/*
 * Possible states of a send item; SendItem starts at WAIT by default.
 */
package com.sellatro.app.ui.pages

enum class SendState { WAIT, SENDING, DONE, FAILED }
