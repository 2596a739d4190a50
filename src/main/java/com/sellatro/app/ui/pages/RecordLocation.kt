package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.PickedFile
import com.sellatro.app.store.TransferHistory

/**
 * 记录“原文件位置”：持久读权限拿到 → 记 uri；否则留空。
 */
internal fun recordLocation(ctx: Context, file: PickedFile): String =
    if (TransferHistory.persistRead(ctx, file.uri)) file.uri.toString() else ""
