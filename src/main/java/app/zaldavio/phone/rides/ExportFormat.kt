package app.zaldavio.phone.rides

/**
 * The ride export formats offered for sharing.
 */
enum class ExportFormat(
  /** File extension, without the leading dot. */
  val ext: String,
  val mime: String,
) {
  /** Spreadsheet CSV of the ride trace. */
  RIDE_CSV("csv", "text/csv"),

  /** GPS track (GPX). */
  GPX("gpx", "application/gpx+xml"),

  /** Telemetry overlay CSV; keeps the compound extension. */
  OVERLAY_CSV("overlay.csv", "text/csv"),

  /** DJI subtitle track (SubRip). */
  SRT("srt", "application/x-subrip"),
}
