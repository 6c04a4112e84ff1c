package app.zaldavio.phone.rides

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.zaldavio.core.DjiSrtExporter
import app.zaldavio.core.Ride
import app.zaldavio.core.RideCsvExporter
import app.zaldavio.core.RideTrace
import app.zaldavio.core.TelemetryOverlayCsvExporter
import app.zaldavio.core.TrackPoint
import java.io.File
import java.time.Instant

/**
 * Builds the export formats from a ride's stored samples + track using `:core`'s exporters;
 * [share] is the only Android-platform part (cache file + FileProvider + chooser).
 */
object RideExport {
  /** Which formats [trace]/[gpx]'s presence actually backs — callers show only these. */
  fun available(trace: RideTrace?, gpx: ByteArray?): List<ExportFormat> = buildList {
    // All three are built from samples, so a trace with no samples offers none of them.
    if (trace != null && trace.samples.isNotEmpty()) {
      add(ExportFormat.RIDE_CSV)
      add(ExportFormat.OVERLAY_CSV)
      add(ExportFormat.SRT)
    }
    // Only presence is checked, so an empty GPX byte array still offers GPX.
    if (gpx != null) add(ExportFormat.GPX)
  }

  /** The file's text, or null when the data for it isn't there (no GPX bytes, no trace, no samples). */
  fun content(format: ExportFormat, ride: Ride, trace: RideTrace?, track: List<TrackPoint>, gpx: ByteArray?): String? {
    // ride.start is read as epoch seconds and passed as the time base to both exporters.
    val since = Instant.ofEpochSecond(ride.start)
    val samples = trace?.samples ?: emptyList()
    return when (format) {
      // Built whenever a trace exists, even one without samples. available() does not offer it in
      // that case.
      ExportFormat.RIDE_CSV -> trace?.let(RideCsvExporter::csv)
      ExportFormat.GPX -> gpx?.decodeToString()
      ExportFormat.OVERLAY_CSV -> samples.takeIf { it.isNotEmpty() }?.let {
        TelemetryOverlayCsvExporter.csv(it, track, since)
      }

      ExportFormat.SRT -> samples.takeIf { it.isNotEmpty() }?.let {
        DjiSrtExporter.srt(it, track, since)
      }
    }
  }

  /**
   * Writes the content to a file in the cache dir and hands it to the system share sheet through
   * the app's FileProvider, granting read access to the receiver.
   */
  fun share(context: Context, ride: Ride, format: ExportFormat, content: String, chooserTitle: String) {
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    // Named by ride id and extension, for example "42.overlay.csv". Sharing the same ride and
    // format again overwrites the file.
    val file = File(dir, "${ride.id}.${format.ext}").apply { writeText(content) }
    // FileProvider throws IllegalArgumentException if this authority isn't declared or the file
    // lies outside its configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
      type = format.mime
      putExtra(Intent.EXTRA_STREAM, uri)
      // Without this grant the receiving app cannot open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Without this an app context has nowhere to anchor a new task.
    context.startActivity(Intent.createChooser(send, chooserTitle).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
  }
}
