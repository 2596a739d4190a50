package com.sellatro.app.ui.pages

import com.sellatro.app.store.LanPhase
import com.sellatro.app.store.PickedFile
import java.util.UUID

/** 单个发送项 */

data class SendItem(
    val file: PickedFile,
    val state: SendState = SendState.WAIT,
    val percent: Int = 0,
    val msg: String = "",
    val fatal: Boolean = false,
    val transferId: String = UUID.randomUUID().toString(),
    val phase: LanPhase? = null,
    val reconnect: Int = 0,
    val relay: Boolean = false,
)
