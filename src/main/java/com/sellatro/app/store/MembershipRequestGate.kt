/*
 * Decides whether a membership response may still be applied. begin stamps a request with its
 * token and counters, renew links an old token to its replacement, and invalidate drops all
 * pending tickets. accepts needs the current generation and latest sequence, plus a token that
 * reaches the current one through the renewals.
 */
package com.sellatro.app.store

class MembershipRequestGate {
    data class Ticket(val token: String, val generation: Long, val sequence: Long)

    private var generation = 0L
    private var sequence = 0L
    private val renewed = HashMap<String, String>()

    fun invalidate() {
        generation++
        sequence++
        renewed.clear()
    }

    fun begin(token: String): Ticket {
        // Each begin supersedes earlier tickets: after two begins, only the second ticket's
        // sequence matches.
        sequence++
        return Ticket(token, generation, sequence)
    }

    fun renew(old: String, new: String) {
        // Identical tokens are skipped so no self-loop is stored.
        if (old != new) renewed[old] = new
    }

    fun accepts(ticket: Ticket, currentToken: String): Boolean =
        currentToken.isNotEmpty() &&
            sameSession(ticket.token, currentToken) &&
            ticket.generation == generation &&
            ticket.sequence == sequence

    // 沿已登记的续期链查找当前令牌，最多 8 跳，避免环导致死循环。
    private fun sameSession(token: String, current: String): Boolean {
        var value = token
        repeat(8) {
            if (value == current) return true
            value = renewed[value] ?: return false
        }
        return value == current
    }
}
