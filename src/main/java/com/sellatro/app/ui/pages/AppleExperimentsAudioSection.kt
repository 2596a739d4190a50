/*
 * Renders three experimental audio switches into the caller's Column, each writing a MutableState
 * the caller owns and then a stored preference. The Bluetooth microphone switch first goes through
 * a runtime permission check. The caller supplies the permission launcher, and its result handler,
 * which is not in this file, decides what happens after the user answers.
 */
package com.sellatro.app.ui.pages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.sellatro.app.store.AppleAudioPrefs
import com.sellatro.app.store.Experiments
import com.sellatro.app.ui.components.DSDivider

internal class AppleExperimentsAudioSection(
    private val ctx: Context,
    private val bluetoothPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val systemDenoise: MutableState<Boolean>,
    private val preserveExternal: MutableState<Boolean>,
    private val bluetooth: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        experimentRow("系统降噪音源", systemDenoise.value,
            onChange = { systemDenoise.value = it; Experiments.setMicDenoise(ctx, it) }
        )
        DSDivider(16.dp)
        experimentRow("不压低外放音量", preserveExternal.value,
            onChange = { preserveExternal.value = it; AppleAudioPrefs.setPreserveOutput(ctx, it) }
        )
        DSDivider(16.dp)
        experimentRow("用蓝牙耳机的麦克风", bluetooth.value,
            onChange = {
                // Turning ON may need the Bluetooth connect permission; if it
                // isn't granted yet, request it instead of saving the switch.
                if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                ) {
                    // The check applies only from Android 12 (API S), where BLUETOOTH_CONNECT is a
                    // runtime permission. Older versions, or turning the switch off, take the else
                    // branch. Here neither the state nor the preference changes, so the switch
                    // stays where it was.
                    bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    bluetooth.value = it
                    AppleAudioPrefs.setBluetoothMic(ctx, it)
                }
            }
        )
    }
}
