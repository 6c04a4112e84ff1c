package app.zaldavio.phone.rides

import android.content.Context
import android.util.Log
import app.zaldavio.core.GpxDecoder
import app.zaldavio.core.Ride
import app.zaldavio.core.RideCodec
import app.zaldavio.core.RidePaths
import app.zaldavio.core.RideStore
import app.zaldavio.core.RideTrace
import app.zaldavio.core.TrackPoint
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * On-disk ride store under the app's `rides` folder, laid out by [RidePaths]: the ride JSON, its
 * trace and its GPX track side by side.
 */
class AndroidRideStore(context: Context) : RideStore {
  /**
   * Created up front so that root.canonicalFile resolves to an existing directory.
   */
  private val root: File = File(context.filesDir, "rides").apply { mkdirs() }

  private fun file(ride: Ride, ext: String): File? {
    val target = safeTarget("${RidePaths.repoPath(ride.start, ride.id, ext)}")
    // Refuse anything outside the store and leave a trace of it in the log.
    if (target == null) {
      Log.w("AndroidRideStore", "refused a ride path outside the store (ext=$ext)")
    }
    return target
  }

  /** Resolves [relativePath] under [root], or null when it is blank, absolute or escapes [root]. */
  internal fun safeTarget(relativePath: String): File? {
    if (relativePath.isBlank() || relativePath.startsWith("/")) return null
    val target = File(root, relativePath)
    // The trailing separator stops a sibling such as "rides2/x" from passing the prefix test. It
    // also rejects a path that resolves to root itself.
    val rootPath = "${root.canonicalFile.path}${File.separator}"
    // Canonical paths resolve ".." and symlinks, so "../x" resolves outside root and is refused.
    if (!target.canonicalFile.path.startsWith(rootPath)) return null
    return target
  }

  @Throws(IOException::class)
  fun save(ride: Ride): Boolean =
    file(ride, "json")?.also {
      // Returns false only when the path is refused. Write errors are thrown.
      it.writeAtomically(RideCodec.encodeRide(ride))
    } != null

  /** Store a ride file verbatim (import path). */
  @Throws(IOException::class)
  fun importFile(bytes: ByteArray, relativePath: String): Boolean {
    val target = safeTarget(relativePath) ?: return false
    target.writeAtomically(bytes)
    return true
  }

  @Throws(IOException::class)
  fun saveTrace(trace: RideTrace, ride: Ride): Boolean =
    file(ride, "trace.json")?.also {
      it.writeAtomically(RideCodec.encodeTrace(trace))
    } != null

  @Throws(IOException::class)
  fun saveGpx(gpx: String, ride: Ride): String? {
    val target = file(ride, "gpx") ?: return null
    target.writeAtomically(gpx.toByteArray())
    return target.name
  }

  /**
   * Writes to a sibling temp file and moves it over the target atomically; if that move fails,
   * writes the target directly and drops the temp file.
   */
  @Throws(IOException::class)
  private fun File.writeAtomically(bytes: ByteArray) {
    parentFile?.mkdirs()
    // The temp file sits in the same directory so the move stays on one filesystem, where
    // ATOMIC_MOVE can succeed.
    val temp = File(parentFile, "$name.tmp")
    temp.writeBytes(bytes)
    if (runCatching {
        Files.move(temp.toPath(), toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      }.isFailure
    ) {
      // When the atomic move is refused, the target is written in place instead.
      writeBytes(bytes)
      temp.delete()
    }
  }

  fun loadTrace(ride: Ride): RideTrace? = file(ride, "trace.json")?.takeIf { it.exists() }?.let {
    RideCodec.decodeTrace(it.readBytes())
  }

  fun loadTrack(ride: Ride): List<TrackPoint> =
    file(ride, "gpx")?.takeIf { it.exists() }?.let {
      GpxDecoder.decode(it.readText())
    }
      ?: emptyList()

  fun delete(ride: Ride) {
    file(ride, "json")?.delete()
    file(ride, "trace.json")?.delete()
    // Missing files are fine here, because delete() then returns false and that result is ignored.
    file(ride, "gpx")?.delete()
  }

  /**
   * Every ride JSON under [root], newest first. Files that don't decode are skipped with a
   * warning naming the path, so they can be found for manual recovery.
   */
  override fun loadAll(): List<Ride> = root.walkTopDown()
    .filter { it.isFile && it.extension == "json" && it.name != "index.json" && !it.name.contains(".trace.") }
    .mapNotNull { f ->
      RideCodec.decodeRide(f.readBytes()).also { ride -> if (ride == null) Log.w("AndroidRideStore", "unreadable ride file skipped: ${f.path}") }
    }
    .sortedByDescending { it.start }
    .toList()

  override fun rawData(ride: Ride, ext: String): ByteArray? = file(ride, ext)?.takeIf { it.exists() }?.readBytes()
}
