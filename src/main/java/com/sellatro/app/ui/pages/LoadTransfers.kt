package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PendingTransfer

/** 加载待接收的传输列表。 */
internal fun loadTransfers(context: Context): List<PendingTransfer> =
    FileTransfer.list(context)
