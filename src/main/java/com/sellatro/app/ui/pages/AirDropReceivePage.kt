/*
 * Shows a receive screen that starts the LAN receiver, registers the device and keeps a pairing
 * code fresh, showing it both as a QR image and as grouped digits. A polling loop in
 * LaunchedEffect fetches a code through LanSender.pairCode on the IO dispatcher. It stores the
 * code and its expiry locally and publishes the code to LanPairDigits, whose flow drives the digit
 * label. The QR bitmap is rebuilt only when the code changes. DisposableEffect pairs the receiver,
 * the screen-on flag and the shared digits with the page's time in composition.
 */
package com.sellatro.app.ui.pages

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.LanPairDigits
import com.sellatro.app.store.LanPairPlan
import com.sellatro.app.store.LanReceiver
import com.sellatro.app.store.LanSender
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun AirDropReceivePage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    // Holds the current receive code, or null before the first successful fetch or after a code
    // has expired during failed refreshes; the QR image and the digit label both key off it.
    val code = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    // The digits come from the shared LanPairDigits flow rather than from code, which is why the
    // label below also checks code before showing them.
    val digits by LanPairDigits.digits.collectAsState()

    // The screen stays on only while this page is shown. Leaving the page also clears the shared
    // digits, so they do not outlive the code, and stops the receiver that LaunchedEffect started.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            LanPairDigits.clear()
            LanReceiver.stop(ctx)
        }
    }

    LaunchedEffect(Unit) {
        LanReceiver.start(ctx)
        withContext(Dispatchers.IO) { DeviceRegistry.ensureRegistered(ctx) }
        // Fetch a new receive code when none is held or the current one is due for refresh.
        var expiresAt = 0L
        while (true) {
            val now = System.currentTimeMillis()
            if (code.value == null || LanPairPlan.shouldRefresh(expiresAt, now)) {
                // runCatching turns a failed request into a Result, so an error is shown and
                // retried instead of cancelling the whole effect.
                val r = withContext(Dispatchers.IO) { runCatching { LanSender.pairCode(ctx) } }
                val c = r.getOrNull()
                if (c == null) {
                    error.value = FileTransfer.errorText(
                        r.exceptionOrNull() ?: Exception(),
                        "接收码领取失败，请检查网络后重试",
                    )
                    // A failed refresh leaves a still-valid code on screen; only once now has
                    // reached expiresAt are the code and shared digits dropped, so the page never
                    // shows a code past its expiry.
                    if (code.value != null && now >= expiresAt) {
                        code.value = null
                        LanPairDigits.clear()
                    }
                    // Failures retry after 5 seconds, and continue skips the normal one-second
                    // tick below.
                    delay(5000)
                    continue
                } else {
                    code.value = c.first
                    expiresAt = c.second.toLong()
                    LanPairDigits.show(c.first)
                    error.value = ""
                }
            }
            // The loop only ends when the effect is cancelled as the page leaves composition; each
            // tick re-checks shouldRefresh against the stored expiry.
            delay(1000)
        }
    }

    // Keyed on code.value so the 720-pixel QR is encoded once per code rather than on every
    // recomposition; a null code yields null and the placeholder text.
    val qr = remember(code.value) {
        val c = code.value ?: return@remember null
        qrBitmap(LanPairPlan.qrString(c), 720)
    }

    PageScaffold(title = "接收文件", onBack = onBack) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(DSSpace.page),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DSSpace.lg),
        ) {
            Box(
                Modifier
                    .size(248.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White)
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (qr != null) {
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = "接收二维码",
                        modifier = Modifier.size(224.dp),
                        filterQuality = FilterQuality.None, // nearest-neighbour: crisp edges
                    )
                } else {
                    // Distinguishes a failed fetch from the first fetch still in progress.
                    AppleLabel(if (error.value.isNotEmpty()) "暂时领不到接收码" else "正在生成…", color = Color.Gray, fontSize = DSFont.caption)
                }
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                AppleLabel("数字码", color = DS.secondaryLabel, fontSize = DSFont.caption)
                // formatDigits can return null, in which case the same dash placeholder appears as
                // when no code is held.
                AppleLabel(
                    text = if (digits != null && code.value != null) LanPairPlan.formatDigits(digits!!) ?: "--- ---" else "--- ---",
                    color = DS.label,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 4.sp,
                )
            }

            if (error.value.isNotEmpty()) {
                AppleLabel(error.value, color = DS.danger, fontSize = DSFont.caption, textAlign = TextAlign.Center)
            }

            AppleLabel(
                "在另一台设备的流声里打开「隔空传送」，点「扫码发送」扫这个码；扫不了就点「输入数字码发送」输入上面的数字。\n" +
                    "两台设备要连同一个 Wi\u2011Fi，可以是其他账号，文件直接传、不经服务器。收到时会先问你要不要接收。\n" +
                    "停在这一页时屏幕保持常亮；接收码 10 分钟有效，到期前自动换新。",
                color = DS.secondaryLabel, fontSize = DSFont.caption, textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Encodes text as a QR code with a one-module margin, error correction level M and UTF-8, at size
 * by size pixels, returning null on any encoding or bitmap failure so the caller falls back to its
 * placeholder text.
 */
private fun qrBitmap(text: String, size: Int): Bitmap? {
    return try {
        val m = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.CHARACTER_SET to "UTF-8"),
        )
        val px = IntArray(m.width * m.height)
        // Walks the matrix in row-major order using the matrix's own width: with width 720, index
        // 1441 maps to column 1, row 2; set modules become black, others white.
        for (i in px.indices) px[i] = if (m[i % m.width, i / m.width]) AndroidColor.BLACK else AndroidColor.WHITE
        Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
    } catch (e: Throwable) { null }
}
