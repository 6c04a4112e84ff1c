/*
 * Keeps a ride running as a foreground service and keeps its ongoing notification current.
 * onStartCommand either handles the notification's stop action or posts the notification and
 * starts one coroutine. That coroutine rewrites the notification whenever the engine's HUD state
 * or heart rate changes the displayed text. Other code starts and stops the service through the
 * companion's start and stop. start passes the mock flag that text reads. Foreground types depend
 * on the permissions held at each start.
 */
package app.zaldavio.phone.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.zaldavio.core.LinkStatus
import app.zaldavio.phone.HudUiState
import app.zaldavio.phone.R
import app.zaldavio.phone.RideEngine
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/** Foreground service that keeps a ride (BLE links, GPS, the engine) alive and shows its ongoing notification. */
class RideRecordingService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * collection on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the single notification collector. It is cancelled before a new one starts, so
     * repeated start commands never stack collectors.
     */
    private var updates: Job? = null
    /**
     * Set again by every start command, so the latest start decides the text.
     */
    private var mock = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val engine = RideEngine.get(application)
        if (intent?.action == ACTION_STOP) {
            // Ends the ride: both links go, and the engine then stops this service.
            engine.disconnect()
            stopSelf()
            return START_NOT_STICKY
        }
        // False when the intent is null or lacks the extra.
        mock = intent?.getBooleanExtra(EXTRA_MOCK, false) ?: false
        // The channel is created on every start; creating it again with the same id is permitted.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.ride_notif_channel))
                .setDescription(getString(R.string.ride_notif_channel_desc))
                .build(),
        )
        // Any exception from startForeground marks the start as failed, and the service then stops
        // itself rather than run without a notification.
        val started = runCatching {
            // The first notification uses the engine's current values, so its text matches what
            // the collector would produce.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(text(engine.ui.value, engine.hrBpm.value)), foregroundTypes())
        }.isSuccess
        if (!started) {
            stopSelf()
            return START_NOT_STICKY
        }
        updates?.cancel()
        updates = scope.launch {
            // combine emits once both flows have a value. distinctUntilChanged skips a repost when
            // the text is unchanged, e.g. 23.4 and 23.2 km/h both round to 23.
            combine(engine.ui, engine.hrBpm) { ui, bpm -> text(ui, bpm) }
                .distinctUntilChanged()
                .collect { getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(it)) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the collector, so no notification update follows destruction.
        scope.cancel()
        super.onDestroy()
    }

    /** Speed and heart rate while live (always for the mock ride), else the link state. */
    private fun text(ui: HudUiState, bpm: Int?): String = when {
        // Telemetry or heart rate may each be missing, and with neither the text is empty.
        mock || ui.link == LinkStatus.CONNECTED -> listOfNotNull(
            ui.telemetry?.let { getString(R.string.ride_notif_kmh, it.displaySpeedKmh.roundToInt()) },
            bpm?.let { getString(R.string.ride_notif_bpm, it) },
        ).joinToString(" · ")
        ui.link == LinkStatus.CONNECTING -> getString(R.string.ride_notif_connecting)
        ui.link == LinkStatus.OFFLINE -> getString(R.string.ride_notif_reconnecting)
        else -> getString(R.string.ride_notif_no_wheel)
    }

    private fun notification(text: String): Notification {
        // Tapping stop sends ACTION_STOP back to this service, which takes the early branch in
        // onStartCommand.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, RideRecordingService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE,
        )
        // The notification has no content intent when the package has no launch intent.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.splash_icon)
            .setContentTitle(getString(R.string.ride_notif_title))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(0, getString(R.string.ride_notif_stop), stop)
            .build()
    }

    /** Only the types whose runtime permissions are held; Android 14 refuses the others. */
    private fun foregroundTypes(): Int {
        // Below Android 10 no type is passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        var types = 0
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12, so below that the
        // connected-device type is always included.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT)) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        }
        // Either location permission is enough for the location type.
        if (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        }
        return types
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    companion object {
        private const val CHANNEL_ID = "ride"
        private const val NOTIFICATION_ID = 4201
        private const val ACTION_STOP = "app.zaldavio.phone.service.STOP_RIDE"
        private const val EXTRA_MOCK = "mock"

        /** [mock] marks the debug mock ride, whose HUD is live without a wheel. */
        fun start(context: Context, mock: Boolean = false) {
            // The mock flag travels as an extra and is read in onStartCommand.
            val intent = Intent(context, RideRecordingService::class.java).putExtra(EXTRA_MOCK, mock)
            // Android 12+ refuses a foreground start from the background; the ride goes on without it.
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        fun stop(context: Context) {
            // Stopping triggers onDestroy, which cancels the notification collector.
            context.stopService(Intent(context, RideRecordingService::class.java))
        }
    }
}
