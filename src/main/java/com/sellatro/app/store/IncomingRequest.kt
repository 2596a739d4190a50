package com.sellatro.app.store

// 一个待办: 别人发来想传给我的文件.
data class IncomingRequest(
  val id: String,
  val from: String,
  val peerName: String,
  val filename: String,
  val length: Long,
  val crossAccount: Boolean = false
)
