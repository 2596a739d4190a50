package com.sellatro.app.store

import java.net.InetAddress

/** 局域网里发现的对端。 */
data class LanPeer(val id: String, val host: InetAddress, val port: Int, val version: Int)
