package com.sellatro.app.store

/** 一条互传记录。location/stash/reason 默认为空，route 默认为 "relay"。 */
data class TransferRecord(
    val id: String,
    val direction: String,
    val name: String,
    val size: Long,
    val mime: String,
    val peerDeviceId: String,
    val peerName: String,
    val time: Long,
    val status: String,
    val location: String = "",
    val stash: String = "",
    val route: String = "relay",
    val reason: String = "",
) : java.io.Serializable
