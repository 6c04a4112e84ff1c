package app.zaldavio.phone.ticker

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.phone.R
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Publishes live speed and ride stats as now-playing media metadata, which the Sulyap helmet HUD shows. */
class SulyapTicker(
    private val context: Context,
    private val scope: CoroutineScope,
    private val telemetry: () -> RigTelemetry?,
) {
    private var session: MediaSession? = null
    private var job: Job? = null

    fun start() {
        if (job != null) return
        val s = MediaSession(context, "SulyapTicker")
        s.setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0L, 1f).build())
        s.isActive = true
        session = s
        job = scope.launch {
            while (isActive) {
                publish(s, telemetry())
                delay(TICK_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        session?.release()
        session = null
    }

    /** Title = speed (or "no speed" while the link isn't live), artist = stats, album = label. */
    private fun publish(s: MediaSession, t: RigTelemetry?) {
        val speed = if (t != null) {
            context.getString(R.string.ticker_speed, t.displaySpeedKmh.roundToInt())
        } else {
            context.getString(R.string.ticker_speed_none)
        }
        val stats = t?.let { context.getString(R.string.ticker_stats, it.battery, it.voltage) }
        s.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, speed)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, stats)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, context.getString(R.string.ticker_album))
                .build(),
        )
    }

    private companion object {
        const val TICK_MS = 1000L
    }
}
