package com.sellatro.app.store

import android.content.Context
import com.sellatro.app.voice.EndpointManager
import com.sellatro.stub.StubServer

/** The in-process stand-in server, with the app pointed at it as its settings would. */
class StubSession(val ctx: Context, release: Int = com.sellatro.app.BuildConfig.VERSION_CODE + 1) {
    val stub = StubServer.start(release)

    init {
        System.setProperty(EndpointManager.BASES_PROPERTY, stub.baseUrl)
        System.setProperty(EndpointManager.CDN_PROPERTY, stub.baseUrl)
        EndpointManager.init(ctx)
    }

    /** Email-code sign-in as the login page runs it: send, verify with the code the stub made, keep the account. */
    fun signIn(email: String): LoginResult {
        AuthClient.sendCode(email)
        val r = AuthClient.verify(email, stub.codeSentTo(email)!!)
        AccountStore.save(ctx, AccountInfo(r.userId, r.email.substringBefore('@'), r.email, r.accessToken))
        Entitlement.acceptLogin(ctx, r)
        return r
    }

    fun close() {
        stub.stop()
        System.clearProperty(EndpointManager.BASES_PROPERTY)
        System.clearProperty(EndpointManager.CDN_PROPERTY)
    }
}
