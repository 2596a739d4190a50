package com.sellatro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.HotWordUpdater
import com.sellatro.app.store.VoiceHostReturn
import com.sellatro.app.ui.AppRoot
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.HotWordNoticePrompt
import com.sellatro.app.ui.LanReceivedPrompt
import com.sellatro.app.ui.UpdatePrompt
import com.sellatro.app.ui.theme.VoiceFlowTheme

/**
 * 应用主入口：承载 AppRoot 与全局弹窗。
 * 深链：extra "route"（"home" 或 AppRoute.path）；liushengai://recv?c=<配对码> 与分享进来的文件都打开 AirDrop。
 */
class MainActivity : ComponentActivity() {
    private var deepLink by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) deepLink = linkOf(intent)
        VoiceHostReturn.bind(this, intent.getBooleanExtra(EXTRA_FROM_KEYBOARD, false))
        HotWordUpdater.refreshNotice(this)
        setContent {
            VoiceFlowTheme {
                AppRoot(deepLink, onDeepLinkHandled = { deepLink = null })
                UpdatePrompt()
                HotWordNoticePrompt()
                LanReceivedPrompt()
            }
        }
    }

    // 前台恢复：强制拉取热词（网络，不占主线程）；新包由 HotWordNoticePrompt 提示。
    override fun onStart() {
        super.onStart()
        Thread { HotWordUpdater.checkForeground(applicationContext) }.start()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        linkOf(intent)?.let { deepLink = it }
    }

    override fun onDestroy() {
        VoiceHostReturn.clear(this)
        super.onDestroy()
    }

    private fun linkOf(intent: Intent?): String? {
        intent ?: return null
        when (intent.action) {
            Intent.ACTION_VIEW -> {
                val code = intent.data?.takeIf { it.scheme == "liushengai" && it.host == "recv" }
                    ?.getQueryParameter("c")
                if (!code.isNullOrBlank()) { FileTransfer.setPairCode(code); return AppRoute.AirDrop.path }
            }
            Intent.ACTION_SEND -> {
                val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (uri != null) { FileTransfer.setShared(listOf(uri)); return AppRoute.AirDrop.path }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (!uris.isNullOrEmpty()) { FileTransfer.setShared(uris); return AppRoute.AirDrop.path }
            }
        }
        return intent.getStringExtra(EXTRA_ROUTE)
    }

    companion object {
        /** 深链目标："home" 或某个 AppRoute.path。 */
        const val EXTRA_ROUTE = "route"
        /** 键盘点麦缺权限时打开本页的标记：授权后按「自动回到原 App」关闭，回到原输入框。 */
        const val EXTRA_FROM_KEYBOARD = "fromKeyboard"
    }
}
