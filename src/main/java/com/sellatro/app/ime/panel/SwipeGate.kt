/*
 * Shared flag marking a backspace swipe in progress, read across threads.
 */
package com.sellatro.app.ime.panel

// 是否正在进行退格滑动；跨线程读写，故为 @Volatile
object SwipeGate {
    @Volatile var active = false
}
