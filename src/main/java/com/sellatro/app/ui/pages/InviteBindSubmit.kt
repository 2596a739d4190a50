package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableState
import com.sellatro.app.store.ReferralBindResult
import com.sellatro.app.store.ReferralClient

/** 用 [token] 提交当前邀请码绑定，异常包进 Result 返回。 */
internal fun inviteBindSubmit(
    token: String,
    code: MutableState<String>,
): Result<ReferralBindResult> = runCatching { ReferralClient.bind(token, code.value) }
