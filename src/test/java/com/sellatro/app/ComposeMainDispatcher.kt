package com.sellatro.app

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Compose's main dispatcher is made once per test JVM and keeps the Choreographer and the
 * pending-dispatch flags of the test that made it; Robolectric drops that test's looper queue, so
 * in later tests nothing would recompose. Tests that drive a Compose activity call this first.
 */
fun resetComposeMainDispatcher() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    listOf("choreographer" to Choreographer.getInstance(), "scheduledTrampolineDispatch" to false,
        "scheduledFrameDispatch" to false).forEach { (f, v) ->
        AndroidUiDispatcher::class.java.getDeclaredField(f).apply { isAccessible = true }.set(d, v)
    }
}
