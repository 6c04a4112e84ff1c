package app.zaldavio.core

import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** Uploads local rides to the user's `rides` repo, creating the repo when it is
 *  missing and committing each ride together with the updated index. */
class RideSyncEngine(
  private val user: String,
  private val store: RideStore,
  private val http: HttpClient,
  private val baseURL: String = UtosAuthConfig.baseURL,
  private val tokenProvider: suspend () -> String?,
) {
  /**
   * encodeDefaults makes schema appear in index.json even when it is left at 1.
   */
  private val json = Json { prettyPrint = true; encodeDefaults = true }

  /** What a sync run produced. */
  data class Result(
    val synced: MutableList<String> = mutableListOf(),
    val alreadySynced: MutableList<String> = mutableListOf(),
    val failed: MutableList<String> = mutableListOf(),
    var repoCreated: Boolean = false,
  ) {
    val total: Int get() = synced.size + alreadySynced.size + failed.size
  }

  sealed class SyncError(message: String) : Exception(message) {
    object NotSignedIn : SyncError("Sign in to sync your rides.")
    object NoUser : SyncError("No account to sync to.")
    object InsufficientScope : SyncError("Your sign-in needs to be renewed.")
    data class Decode(val reason: String) : SyncError("Couldn't read your ride repo: $reason")
    data class Http(val code: Int, val detail: String) : SyncError("Sync failed (HTTP $code).")
    data class Transport(val reason: String) : SyncError("Couldn't reach your ride repo: $reason")
  }

  suspend fun syncAll(now: Long = Instant.now().epochSecond): Result {
    // This only confirms that a token exists. send asks the provider again for every request.
    tokenProvider() ?: throw SyncError.NotSignedIn
    if (user.isEmpty()) throw SyncError.NoUser
    val result = Result()
    result.repoCreated = ensureRepo()
    // Rides are committed oldest first. Each commit re-reads the index, so every ride merges onto
    // the previous one's result.
    for (ride in store.loadAll().sortedBy { it.start }) {
      try {
        when (commitRide(ride, now)) {
          RideOutcome.SYNCED -> result.synced.add(ride.id)
          RideOutcome.ALREADY -> result.alreadySynced.add(ride.id)
        }
      } catch (e: SyncError.InsufficientScope) {
        throw e // auth problem hits every ride
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        result.failed.add(ride.id) // one ride's failure doesn't sink the rest
      }
    }
    return result
  }

  // ── Repo ─────────────────────────────────────────────────────────────────

  /** @return true if the repo was created by this call. */
  suspend fun ensureRepo(): Boolean {
    val resp = send(request("GET", repoURL))
    when (resp.status) {
      200 -> return false
      404 -> Unit // fall through to create
      else -> throw SyncError.Http(resp.status, resp.text)
    }
    // Private repo, initialised with a `main` branch to commit onto.
    val body = buildJsonObject {
      put("name", "rides")
      put("private", true)
      put("auto_init", true)
      put("default_branch", "main")
      put("description", "My Lumpia ride log — written by the LumpIA app")
    }
    val created = send(request("POST", createRepoURL, body.toString()))
    if (created.status != 201 && created.status != 200 && created.status != 409) {
      // 409 = the repo already exists. Anything else is a real error.
      throw SyncError.Http(created.status, created.text)
    }
    // 200 or 201 means this call created the repo. 409 means the repo already existed.
    return created.status != 409
  }

  // ── Commit a ride ────────────────────────────────────────────────────────

  private enum class RideOutcome { SYNCED, ALREADY }

  /**
   * Local source of truth for "already in the remote store" is the index, not
   * the working tree — so this is correct on a fresh install or new device
   * (nothing local yet, but the remote already has the ride).
   */
  private suspend fun commitRide(ride: Ride, now: Long): RideOutcome {
    val ridePath = RidePaths.repoPath(ride.start, ride.id, "json")
    val rideData = store.rawData(ride, "json")
      ?: throw SyncError.Decode("missing local ride file")

    val (initialSha, initialIndex) = fetchIndex()
    // A ride counts as uploaded only when the remote index lists its path. A ride file that exists
    // without an index entry is handled by the 422 branch below.
    if (initialIndex?.rides?.any { it.path == ridePath } == true) return RideOutcome.ALREADY

    val body = commitMessage(ride)
    var files = buildFiles(ride, ridePath, now, rideData, initialSha, initialIndex?.rides ?: emptyList())
    var code = postContents(files, body)
    when (code) {
      // 422 means a file we're creating already exists at that path: the ride
      // is uploaded but missing from the index, so treat it as already synced
      // and backfill just the index.
      422 -> {
        val merged = mergedIndex(initialIndex?.rides ?: emptyList(), entryFor(ride, ridePath), now)
        // The repair reuses the sha read before the failed commit. If the index has moved since
        // then, this update is rejected and the exception is swallowed.
        try { postContents(indexUpdateOp(initialSha, merged.rides, now), "repair index for ${ride.id}") }
        catch (e: CancellationException) { throw e }
        catch (_: Throwable) { /* best-effort; next sync retries */ }
        return RideOutcome.ALREADY
      }
      // Only one retry. If the second post also fails, the status check below throws for this
      // ride, and syncAll records it as failed.
      409 -> {
        // Index moved under us: re-read and re-merge once.
        val (sha2, index2) = fetchIndex()
        files = buildFiles(ride, ridePath, now, rideData, sha2, index2?.rides ?: emptyList())
        code = postContents(files, body)
      }
    }
    if (code != 201 && code != 200) throw SyncError.Http(code, "commit failed")
    return RideOutcome.SYNCED
  }

  private fun buildFiles(
    ride: Ride, ridePath: String, now: Long, rideData: ByteArray,
    indexSha: String?, existingRides: List<RideIndex.Entry>,
  ): JsonArray = buildJsonArray {
    // The ride record (always present).
    addJsonObject {
      put("operation", "create")
      put("path", ridePath)
      put("content", base64(rideData))
    }
    // The GPX sidecar, when the ride has one.
    if (ride.gpx != null) {
      store.rawData(ride, "gpx")?.let { gpxData ->
        addJsonObject {
          put("operation", "create")
          put("path", RidePaths.repoPath(ride.start, ride.id, "gpx"))
          put("content", base64(gpxData))
        }
      }
    }
    // The index, merged with this ride appended (de-duped by path).
    val merged = mergedIndex(existingRides, entryFor(ride, ridePath), now)
    addJsonObject {
      // With no existing index the file is created, and a sha is sent only for updates.
      put("operation", if (indexSha == null) "create" else "update")
      put("path", "index.json")
      put("content", base64(encodeIndex(merged)))
      if (indexSha != null) put("sha", indexSha)
    }
  }

  // ── Index ────────────────────────────────────────────────────────────────

  suspend fun fetchIndex(): Pair<String?, RideIndex?> {
    val resp = send(request("GET", "$repoURL/contents/index.json?ref=main"))
    when (resp.status) {
      404 -> return null to null
      200 -> Unit
      else -> throw SyncError.Decode("index GET ${resp.status}")
    }
    val root = try { Json.parseToJsonElement(resp.text).jsonObject }
      catch (e: Exception) { throw SyncError.Decode("index GET body") }
    // The sha is required because updating index.json must name the blob being replaced.
    val sha = root["sha"]?.jsonPrimitive?.content ?: throw SyncError.Decode("index GET missing sha")
    val content = root["content"]?.jsonPrimitive?.content
    // Missing content, bad base64 or an unreadable index fails this read, so the existing index is
    // never replaced by one built from an empty list.
    val raw = content?.let { decodeBase64(it) } ?: throw SyncError.Decode("index GET content")
    return sha to (decodeIndex(raw) ?: throw SyncError.Decode("index GET parse"))
  }

  /** Append an entry, de-duplicating by path; last write wins, sorted newest-first. */
  fun mergedIndex(existing: List<RideIndex.Entry>, entry: RideIndex.Entry, now: Long): RideIndex {
    // Later writes to the same key replace the value, so the new entry wins over an existing one
    // with its path. For example, existing [a@100, b@200] plus a'@100 gives [b@200, a'@100].
    val byPath = LinkedHashMap<String, RideIndex.Entry>()
    for (e in existing) byPath[e.path] = e
    byPath[entry.path] = entry
    val sorted = byPath.values.sortedByDescending { it.start }
    return RideIndex(updated = now, rides = sorted)
  }

  private fun entryFor(ride: Ride, path: String) =
    RideIndex.Entry(path, ride.start, ride.durationS, ride.distanceM, ride.gpx != null)

  private fun indexUpdateOp(sha: String?, entries: List<RideIndex.Entry>, now: Long) = buildJsonArray {
    addJsonObject {
      put("operation", if (sha == null) "create" else "update")
      put("path", "index.json")
      put("content", base64(encodeIndex(RideIndex(updated = now, rides = entries.sortedByDescending { it.start }))))
      if (sha != null) put("sha", sha)
    }
  }

  // ── Transport ────────────────────────────────────────────────────────────

  private suspend fun postContents(files: JsonArray, message: String): Int {
    // The branch must match the "main" default set when the repo is created.
    val body = buildJsonObject { put("branch", "main"); put("message", message); put("files", files) }
    return send(request("POST", "$repoURL/contents", body.toString())).status
  }

  private fun request(method: String, url: String, jsonBody: String? = null): HttpRequest {
    val headers = mutableMapOf("Accept" to "application/json")
    // Content-Type is only set when there is a body.
    val body = jsonBody?.let { headers["Content-Type"] = "application/json"; it.toByteArray(Charsets.UTF_8) }
    return HttpRequest(method, url, headers, body)
  }

  /** Sends with the current token; maps transport failures to [SyncError.Transport]. */
  private suspend fun send(base: HttpRequest): HttpResponse {
    val headers = base.headers.toMutableMap()
    // With no token, the request goes out without an Authorization header.
    tokenProvider()?.let { headers["Authorization"] = "token $it" }
    val resp = try {
      http.send(base.copy(headers = headers))
    } catch (e: SyncError) {
      throw e
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      throw SyncError.Transport(e.message ?: "unknown")
    }
    // This check runs on every response, so a scope failure escapes commitRide's own handling and
    // reaches syncAll, which rethrows it.
    if (isInsufficientScope(resp.status, resp.body)) throw SyncError.InsufficientScope
    return resp
  }

  private val repoURL get() = "$baseURL/api/v1/repos/$user/rides"
  private val createRepoURL get() = "$baseURL/api/v1/user/repos"

  private fun commitMessage(ride: Ride): String {
    // For example, start 0 gives "1970-01-01T00:00:00Z", which becomes "1970-01-01 00:00", and
    // 12345 m gives "12.3 km". format uses the default locale for the decimal mark.
    val date = Instant.ofEpochSecond(ride.start).toString().take(16).replace("T", " ")
    val km = ride.distanceM / 1000.0
    return "ride %s (%.1f km)".format(date, km)
  }

  private fun encodeIndex(index: RideIndex) = json.encodeToString(index.toWire()).encodeToByteArray()

  /**
   * Any parse or date error yields null.
   */
  private fun decodeIndex(data: ByteArray): RideIndex? = try {
    json.decodeFromString<IndexWire>(data.decodeToString()).toDomain()
  } catch (e: Exception) { null }

  // ── Wire DTOs (ISO-8601 dates) ────────────────────────────────────────────
  @Serializable private data class IndexWire(
    val schema: Int = 1,
    val updated: String,
    val rides: List<IndexEntryWire>,
  )
  @Serializable private data class IndexEntryWire(
    val path: String, val start: String, val durationS: Int, val distanceM: Int, val gpx: Boolean,
  )

  companion object {
    // A 403 whose body mentions "scope" means the token lacks a required scope.
    fun isInsufficientScope(status: Int, body: ByteArray): Boolean =
      status == 403 && body.decodeToString().lowercase().contains("scope")

    private fun base64(data: ByteArray): String = java.util.Base64.getEncoder().encodeToString(data)
    private fun decodeBase64(s: String): ByteArray? = try {
      // The basic decoder rejects whitespace, so line breaks inside the content field are stripped
      // first.
      java.util.Base64.getDecoder().decode(s.filterNot { it.isWhitespace() })
    } catch (e: Exception) { null }

    /**
     * For example, 0 becomes "1970-01-01T00:00:00Z", and epoch() reverses it.
     */
    private fun iso(epochSec: Long): String = Instant.ofEpochSecond(epochSec).toString()
    private fun epoch(iso: String): Long = Instant.parse(iso).epochSecond

    private fun RideIndex.toWire() = IndexWire(
      schema = schema, updated = iso(updated),
      rides = rides.map { IndexEntryWire(it.path, iso(it.start), it.durationS, it.distanceM, it.gpx) },
    )

    private fun IndexWire.toDomain() = RideIndex(
      schema = schema, updated = epoch(updated),
      rides = rides.map { RideIndex.Entry(it.path, epoch(it.start), it.durationS, it.distanceM, it.gpx) },
    )
  }
}
