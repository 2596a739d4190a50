/*
 * Tracks a typed invite code plus the validation state and hint text that Compose observes.
 * onChange normalizes the input, resets state and note, bumps seq, and for codes of six or more
 * characters runs a lookup on the IO dispatcher, applying the reply only if seq has not moved
 * since.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sellatro.app.store.ReferralClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 邀请码输入状态：
 *  - 输入先规范化，长度 ≥6 时调 lookup 校验。
 *  - 用户在校验途中继续打字会作废旧的校验结果。
 */
class InviteCodeInput {
    var code: String by mutableStateOf("")
        private set
    var state: Int by mutableIntStateOf(0) // 0 initial / 1 valid / -1 invalid
        internal set
    var note: String by mutableStateOf("填写好友的邀请码，登录后马上免费获得 30 天 Pro 会员")
        internal set

    /** 每次本地变更都 bump [seq]，回包比对 seq 防止旧请求覆盖新输入。 */
    internal var seq: Int = 0

    fun onChange(
        raw: String,
        scope: CoroutineScope,
    ) {
        val v = normalizeInviteCode(raw)
        if (v == code) return
        code = v
        state = 0
        note = "填写好友的邀请码，登录后马上免费获得 30 天 Pro 会员"
        seq += 1
        // For example, typing a seventh character bumps seq to 2, so the lookup launched with mine
        // = 1 is discarded.
        val mine = seq
        if (v.length < 6) return
        scope.launch {
            val r =
                withContext(Dispatchers.IO) {
                    ReferralClient.lookup(v)
                }
            // A null reply leaves state at 0 and keeps the default note.
            if (mine != seq || r == null) return@launch // 输入已变或没有查询结果
            state = if (r.valid) 1 else -1
            note =
                if (r.valid) {
                    "${r.inviterName.ifEmpty { "好友" }} 邀请了你，登录后马上获得 30 天 Pro"
                } else {
                    "邀请码不对，请检查一下（不填也能登录）"
                }
        }
    }
}
