package app.zaldavio.phone.health

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import java.time.ZoneId

/**
 * Schreibt abgeschlossene Fahrten als ExerciseSession (+ optional die HR-Samples) in Health Connect.
 *
 * Distanz wird NICHT geschrieben.
 */
class HealthConnectRideWriter(context: Context) {

    private val appContext = context.applicationContext
    // Without a working provider (or its system service) the writer stays unavailable.
    private val client: HealthConnectClient? = runCatching {
        if (HealthConnectClient.getSdkStatus(appContext) == HealthConnectClient.SDK_AVAILABLE) {
            HealthConnectClient.getOrCreate(appContext)
        } else null
    }.getOrNull()

    val available: Boolean get() = client != null

    /** Der Permission-Contract für [androidx.activity.compose.rememberLauncherForActivityResult]. */
    fun requestPermissionsContract(): ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    suspend fun hasPermissions(): Boolean {
        val c = client ?: return false
        // A failing permission query counts as not granted.
        return runCatching {
            c.permissionController.getGrantedPermissions().containsAll(PERMISSIONS)
        }.getOrDefault(false)
    }

    /**
     * Schreibt eine Fahrt. [hrSamples] = (Zeitpunkt, bpm). Gibt true zurück, wenn geschrieben wurde.
     * Fehler beim Schreiben werden geschluckt.
     */
    suspend fun writeRide(
        start: Instant,
        end: Instant,
        hrSamples: List<Pair<Instant, Int>>,
        title: String,
    ): Boolean {
        val c = client ?: return false
        // Rides of zero or negative length are refused before any record is built.
        if (!hasPermissions() || !end.isAfter(start)) return false
        // A single offset, taken at the start instant, is used for both ends. A ride that crosses
        // a daylight-saving change still gets the start offset at its end.
        val offset = ZoneId.systemDefault().rules.getOffset(start)
        val metadata = Metadata.activelyRecorded(Device(type = Device.TYPE_PHONE))
        val records = ArrayList<Record>(2)
        records += ExerciseSessionRecord(
            startTime = start,
            startZoneOffset = offset,
            endTime = end,
            endZoneOffset = offset,
            metadata = metadata,
            exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT,
            title = title,
        )
        // Readings outside 20..255 bpm, or taken outside the ride, are dropped rather than written.
        // For example, a 0 or a 300 is skipped, while 72 is kept. The surviving samples keep their
        // given order.
        val samples = hrSamples
            .filter { it.second in 20..255 && !it.first.isBefore(start) && it.first.isBefore(end) }
            .map { (t, bpm) -> HeartRateRecord.Sample(t, bpm.toLong()) }
        // With no valid samples, only the session record is inserted.
        if (samples.isNotEmpty()) {
            records += HeartRateRecord(
                startTime = start,
                startZoneOffset = offset,
                endTime = end,
                endZoneOffset = offset,
                samples = samples,
                metadata = metadata,
            )
        }
        // Both records go in one insert call. Any exception becomes false instead of propagating.
        return runCatching { c.insertRecords(records) }.isSuccess
    }

    companion object {
        /**
         * hasPermissions requires both permissions, even for rides without heart rate.
         */
        val PERMISSIONS: Set<String> = setOf(
            HealthPermission.getWritePermission(ExerciseSessionRecord::class),
            HealthPermission.getWritePermission(HeartRateRecord::class),
        )
    }
}
