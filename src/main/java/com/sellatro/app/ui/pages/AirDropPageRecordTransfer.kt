package com.sellatro.app.ui.pages

import android.content.Context

import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord

/** Adds a transfer record to TransferHistory. */
internal fun recordTransfer(ctx: Context, r: TransferRecord) = TransferHistory.add(ctx, r)
