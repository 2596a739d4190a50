/*
 * Shares the discovered peer across threads; a null peer with looked set means none was found.
 */
package com.sellatro.app.store

/**
 * 发现到的对端的进程内缓存，可跨线程读写。
 */
class LanPeerCache {
    @Volatile internal var peer: LanPeer? = null

    /** 是否已查找过对端（不论有无结果）。 */
    @Volatile internal var looked: Boolean = false
}
