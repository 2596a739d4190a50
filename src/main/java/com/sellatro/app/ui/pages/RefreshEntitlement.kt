package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.Entitlement

/// 刷新订阅状态；失败包装在 Result 中返回，不向外抛出。
internal suspend fun refreshEntitlement(context: Context, token: String): Result<Entitlement.RefreshResult?> =
    runCatching { Entitlement.refresh(context, token) }
