/*
 * Posts a ride-alarm notification: it checks that the app may show notifications, makes sure the
 * alarm channel exists, builds a heads-up alarm notification from text supplied by
 * AndroidAlarmCopy, and returns the outcome as an AlarmCueResult on the NOTIFICATION channel. Each
 * alarm kind owns one notification ID, so posting the same kind again replaces its earlier
 * notification rather than stacking. clearAll cancels every kind's slot. Exceptions from posting
 * are logged and returned as failures, not thrown to the caller.
 */
package app.zaldavio.phone.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.zaldavio.core.AlarmCueChannel
import app.zaldavio.core.AlarmCueResult
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.notificationContent
import app.zaldavio.phone.MainActivity
import app.zaldavio.phone.R

/**
 * Posts and clears ride alarm notifications.
 *
 * Every post returns an [AlarmCueResult].
 */
class AlarmNotifier(private val context: Context) {

    /**
     * Notification channel. An OS-blocked or failed post surfaces as
     * `delivered = false`.
     */
    fun post(kind: RideAlarmKind, severity: AlarmSeverity, value: Double): AlarmCueResult {
        // When the user has turned notifications off for the app, nothing is built or posted and
        // no channel is created; the caller gets a failure with a fixed reason.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.e(
                TAG,
                "ALARM NOTIFICATION BLOCKED (${kind.name}/${severity.name}): " +
                    "notifications disabled",
            )
            return AlarmCueResult.failed(
                AlarmCueChannel.NOTIFICATION,
                "notifications disabled",
            )
        }
        // The channel has to exist before notify is called with CHANNEL_ID. ensureChannel returns
        // quietly if the NotificationManager service is unavailable, and the post still goes
        // ahead.
        ensureChannel()
        val content = kind.notificationContent(severity, value, copy)
        // Request code 0 with FLAG_UPDATE_CURRENT means every alarm shares one PendingIntent,
        // refreshed on each post. A tap opens MainActivity, and SINGLE_TOP reuses it when it is
        // already on top.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setContentIntent(open)
            .setAutoCancel(true)
            // Every post alerts again.
            .setOnlyAlertOnce(false)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            // Heads-up (peek) rather than a silent tile in the shade.
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(if (content.critical) CRITICAL_TINT else WARNING_TINT)
            .setColorized(true)
            .build()
        // Any exception thrown by notify is caught here and turned into a failed result instead of
        // propagating to the caller.
        val posted = runCatching {
            // The ID is the base plus the kind's ordinal. For example, a kind with ordinal 2 posts
            // as 4302, so each kind has its own slot.
            NotificationManagerCompat.from(context).notify(
                NOTIFICATION_BASE_ID + kind.ordinal,
                notification,
            )
        }
        return posted.fold(
            onSuccess = { AlarmCueResult.ok(AlarmCueChannel.NOTIFICATION) },
            onFailure = { err ->
                Log.e(
                    TAG,
                    "ALARM NOTIFICATION FAILED (${kind.name}/${severity.name}): " +
                        "${err.javaClass.simpleName}",
                    err,
                )
                AlarmCueResult.failed(
                    AlarmCueChannel.NOTIFICATION,
                    err.javaClass.simpleName,
                )
            },
        )
    }

    /**
     * Cancels the same base-plus-ordinal IDs that post uses. Each cancel is wrapped on its own, so
     * one failure does not stop the remaining kinds from being cleared.
     */
    fun clearAll() {
        val manager = NotificationManagerCompat.from(context)
        RideAlarmKind.entries.forEach {
            runCatching { manager.cancel(NOTIFICATION_BASE_ID + it.ordinal) }
        }
    }

    private fun ensureChannel() {
        val manager = ContextCompat.getSystemService(context, NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so the settings below take effect only when the
        // channel is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.alarm_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.alarm_channel_desc)
            // The channel itself does not vibrate; only the lights and the alarm-stream sound are
            // set.
            enableVibration(false)
            enableLights(true)
            setShowBadge(false)
            // Default alarm sound on the alarm stream.
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            // Lets the channel punch through Do-Not-Disturb where the OS
            // honours it. Guarded: a failure here is ignored.
            runCatching { setBypassDnd(true) }
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Supplies the title and body that notificationContent uses in post.
     */
    private val copy = AndroidAlarmCopy(context)

    private companion object {
        private const val TAG = "AlarmNotifier"
        private const val CHANNEL_ID = "ride_alarms"
        // Notification IDs run from this base upward, one per RideAlarmKind entry.
        private const val NOTIFICATION_BASE_ID = 4300
        // Both tints are opaque ARGB values, chosen by content.critical.
        private const val CRITICAL_TINT = 0xFFF87171.toInt()  // red accent
        private const val WARNING_TINT = 0xFFFBBF24.toInt()   // amber accent
    }
}
