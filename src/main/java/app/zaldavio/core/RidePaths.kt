package app.zaldavio.core

object RidePaths {
    /** `YYYY/MM/<id>.<ext>`, with year and month of the start time in UTC. */
    fun repoPath(startEpochSec: Long, id: String, ext: String = "json"): String {
        // UTC keeps the folder independent of the device time zone, even near midnight at month
        // ends.
        val d = java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(startEpochSec), java.time.ZoneOffset.UTC)
        return "%04d/%02d/%s.%s".format(d.year, d.monthValue, id, ext)
    }
}
