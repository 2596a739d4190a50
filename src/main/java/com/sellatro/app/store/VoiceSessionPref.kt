/*
 * Keeps voice-session settings in private shared preferences and keeps a standby notification and
 * its expiry alarm in step with them. Each setter writes preferences and then calls publish.
 * publish first cancels both broadcast alarms, then either removes the notification or reposts it
 * with an alarm at the stored deadline. Those alarms and the notification's action target
 * VoiceStandbyReceiver, which calls back into setEnabled, and that publishes again. retire resets
 * the stored state and cancels everything directly, without publishing.
 */
package com.sellatro.app.store

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.sellatro.app.MainActivity
import com.sellatro.app.R

object VoiceSessionPref {
    private const val KEY = "session.enabled"
    /**
     * Used as both the notification id and the request code of every PendingIntent. The STOP and
     * EXPIRE intents stay distinct only because their actions differ.
     */
    private const val ID = 30102
    private const val CHANNEL = "voiceflow_standby"
    const val EXPIRE = "com.sellatro.app.EXPIRE_STANDBY"
    const val STOP = "com.sellatro.app.STOP_STANDBY"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)

    fun mode(ctx: Context): String = "quick"

    /**
     * setMinutes clamps before writing, so 200 is stored as 120. Any stored value outside 1..120
     * still reads back as 30.
     */
    fun minutes(ctx: Context): Int =
        VoiceSessionPolicy.readMinutes(prefs(ctx).getInt("session.countdownMinutes", 30))

    fun enabled(ctx: Context): Boolean = true

    fun expired(ctx: Context): Boolean = prefs(ctx).getBoolean("session.expired", false)

    /**
     * False on API 33+ without POST_NOTIFICATIONS, when the app's notifications are off, or when
     * the channel exists with importance NONE. A channel not yet created counts as available.
     */
    fun notificationsAvailable(ctx: Context): Boolean {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(CHANNEL)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun deadline(ctx: Context): Long =
        prefs(ctx).getLong("session.deadline", 0)

    fun setEnabled(ctx: Context, on: Boolean, expired: Boolean = false) {
        // commit writes the expired flag synchronously, before the main edit below.
        prefs(ctx).edit().putBoolean("session.expired", expired).commit()
        // A deadline is set only when turning on in notification mode. Otherwise it is cleared to
        // 0, which makes publish drop the notification.
        prefs(ctx).edit()
            .putBoolean(KEY, on)
            .putLong(
                "session.deadline",
                if (on && mode(ctx) == "notification") {
                    VoiceSessionPolicy.deadline(System.currentTimeMillis(), minutes(ctx))
                } else 0
            )
            .apply()
        // apply updates the in-memory values at once, so publish reads what was just written.
        publish(ctx)
    }

    /**
     * Resets to enabled, quick mode, no deadline and not expired, then cancels both alarms and the
     * notification instead of publishing.
     */
    fun retire(ctx: Context) {
        prefs(ctx).edit()
            .putBoolean(KEY, true)
            .putString("session.mode", "quick")
            .putLong("session.deadline", 0)
            .putBoolean("session.expired", false)
            .apply()
        val alarm = ctx.getSystemService(AlarmManager::class.java)
        alarm.cancel(receiver(ctx, STOP))
        alarm.cancel(receiver(ctx, EXPIRE))
        ctx.getSystemService(NotificationManager::class.java).cancel(ID)
    }

    /**
     * Reads the enabled state before writing the mode. Passing it back to setEnabled recomputes
     * the deadline for the new mode, clears the expired flag and republishes.
     */
    fun setMode(ctx: Context, value: String) {
        val on = enabled(ctx)
        prefs(ctx).edit().putString("session.mode", VoiceSessionPolicy.mode(value)).apply()
        setEnabled(ctx, on)
    }

    fun setMinutes(ctx: Context, value: Int) {
        prefs(ctx).edit().putInt(
            "session.countdownMinutes",
            VoiceSessionPolicy.clampMinutes(value)
        ).apply()
        if (enabled(ctx)) renew(ctx)
    }

    /**
     * Restarts the countdown from now, e.g. 15 minutes gives now + 900,000 ms, then republishes.
     */
    fun renew(ctx: Context) {
        if (enabled(ctx) && mode(ctx) == "notification") {
            prefs(ctx).edit().putLong(
                "session.deadline",
                VoiceSessionPolicy.deadline(System.currentTimeMillis(), minutes(ctx))
            ).apply()
            publish(ctx)
        }
    }

    /**
     * FLAG_UPDATE_CURRENT keeps one PendingIntent per action, so the cancel calls match the one
     * given to alarm.set.
     */
    private fun receiver(ctx: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
        ctx, ID,
        Intent(ctx, VoiceStandbyReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun publish(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val alarm = ctx.getSystemService(AlarmManager::class.java)
        val stop = receiver(ctx, STOP)
        val expire = receiver(ctx, EXPIRE)
        // Cancelling first ensures no stale expiry alarm survives a change.
        alarm.cancel(stop)
        alarm.cancel(expire)
        // If the enabled key was never written, OnboardingPref.done supplies the default.
        val active = prefs(ctx).getBoolean(KEY, OnboardingPref.done(ctx)) &&
            mode(ctx) == "notification"
        if (!active) { manager.cancel(ID); return }
        val until = deadline(ctx)
        // A deadline of 0 or one already past means there is nothing to show.
        if (until <= System.currentTimeMillis()) { manager.cancel(ID); return }
        // RTC_WAKEUP fires at wall-clock time until, even while the device sleeps, and delivers
        // EXPIRE to the receiver.
        alarm.set(AlarmManager.RTC_WAKEUP, until, expire)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "语音待命", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            ctx, ID, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A countdown chronometer set to until shows the time left. setTimeoutAfter also removes
        // the notification at that moment, using at least 1 ms because the time is read again
        // after the earlier check.
        val b = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("流声 · 语音输入已开启")
            .setContentText("键盘中点麦克风即可说写")
            .setWhen(until).setUsesChronometer(true).setChronometerCountDown(true)
            .setTimeoutAfter((until - System.currentTimeMillis()).coerceAtLeast(1))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "关闭语音输入", stop).build())
        // A SecurityException from notify is swallowed, and the expiry alarm stays set.
        try { manager.notify(ID, b.build()) } catch (_: SecurityException) {}
    }
}
