package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.LanSender

/** 按 [d] 查找配对码。 */
internal fun resolvePairCode(ctx: Context, d: String): String? = LanSender.findPairCode(ctx, d)
