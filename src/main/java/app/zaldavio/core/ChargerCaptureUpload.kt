package app.zaldavio.core

import kotlin.coroutines.cancellation.CancellationException

/**
 * Uploads a charger traffic log to the server so it can be read remotely.
 *
 * The body is sent as UTF-8 plain text. Requests are authenticated with the
 * signed-in user's bearer token.
 *
 * All HTTP goes through the injectable [HttpClient].
 *
 * @param accessToken The signed-in user's access token, or null if there isn't one.
 * @param baseUrl The backend base URL.
 */
class ChargerCaptureUpload(
    private val http: HttpClient,
    private val accessToken: suspend () -> String?,
    private val baseUrl: () -> String = { ZaldavioAppConfig.baseURL },
) {
    /**
     * Post [text] to `/api/debug/upload?tag=…`.
     *
     * @param tag lower-case slug `[a-z0-9][a-z0-9-]{0,31}`; a bad tag is rejected
     *   before anything is sent.
     * @return the server's response text, or a [CaptureUploadError]. A capture
     *   over [MAX_BYTES] fails with its byte count.
     */
    suspend fun upload(text: String, tag: String = TAG_KATAS): Result<String> {
        // The tag is checked first, so a bad tag is reported even when the text is also empty or
        // too large.
        if (!isValidTag(tag)) return fail(CaptureUploadError.BadTag(tag))
        // The cap is counted in UTF-8 bytes, not characters: "é" counts as 2. The default cap is
        // 256 * 1024 = 262144 bytes.
        val body = text.encodeToByteArray()
        if (body.isEmpty()) return fail(CaptureUploadError.Empty)
        // This checks the compiled MAX_BYTES, not the value from servedMaxBytes().
        if (body.size > MAX_BYTES) return fail(CaptureUploadError.TooLarge(body.size))
        // The token is fetched only after the body passes its checks, so a rejected capture never
        // asks for one.
        val token = accessToken() ?: return fail(CaptureUploadError.SignedOut)

        // The tag has been validated as a lower-case slug, so the query needs no
        // encoding — a plain "?tag=" holds.
        val response = try {
            val request = HttpRequest(
                method = "POST",
                url = "${baseUrl()}$PATH?tag=$tag",
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "Content-Type" to "$CAPTURE_MIME; charset=utf-8",
                ),
                body = body,
            )
            http.send(request)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Only the exception's class name is kept, or "error" when it has none; the message is
            // dropped.
            return fail(CaptureUploadError.Transport(e::class.simpleName ?: "error"))
        }
        if (!response.isSuccess) {
            // The error body is cut to its first 200 characters.
            return fail(CaptureUploadError.Server(response.status, response.text.take(200)))
        }
        return Result.success(response.text)
    }

    /**
     * How many captures whose name ends in `-[tag].txt` are on the server for
     * this account — screenshots of the tag don't count.
     *
     * A list without a readable `items` array counts as 0.
     */
    suspend fun countLanded(tag: String = TAG_KATAS): Result<Int> {
        if (!isValidTag(tag)) return Result.failure(CaptureUploadThrowable(CaptureUploadError.BadTag(tag)))
        val token = accessToken() ?: return Result.failure(CaptureUploadThrowable(CaptureUploadError.SignedOut))
        val response = try {
            val request = HttpRequest(
                method = "GET",
                url = "${baseUrl()}$LIST_PATH",
                headers = mapOf("Authorization" to "Bearer $token"),
            )
            http.send(request)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return Result.failure(CaptureUploadThrowable(CaptureUploadError.Transport(e::class.simpleName ?: "error")))
        }
        if (!response.isSuccess) {
            return Result.failure(CaptureUploadThrowable(CaptureUploadError.Server(response.status, response.text.take(200))))
        }
        var count = 0
        // The greedy (.*) runs from the first "items" array to the last ']' in the whole response.
        ITEMS.find(response.text)?.let { items ->
            // Only flat objects are matched, one brace level at a time.
            val suffix = "-$tag.txt"
            // OBJECT matches only braces with no braces inside, so an entry holding a nested
            // object is not read as one whole entry.
            for (obj in OBJECT.findAll(items.groupValues[1])) {
                val name = FIELD_NAME.find(obj.groupValues[1])?.groupValues?.get(1) ?: continue
                val kind = FIELD_KIND.find(obj.groupValues[1])?.groupValues?.get(1)
                // An entry without a name is skipped. An entry with no kind still counts; only the
                // exact kind "screenshot" is left out.
                if (name.endsWith(suffix) && kind != "screenshot") count += 1
            }
        }
        return Result.success(count)
    }

    /**
     * The server's own byte cap for the debug log, read from `/api/env`.
     * Falls back to the compiled [MAX_BYTES] on any error.
     */
    suspend fun servedMaxBytes(): Int {
        val response = try {
            // This request carries no Authorization header.
            val request = HttpRequest(method = "GET", url = "${baseUrl()}$ENV_PATH")
            http.send(request)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return MAX_BYTES
        }
        if (!response.isSuccess) return MAX_BYTES
        // The lazy [^}]*? finds debug_log_max only before the first '}' inside "limits". A value
        // too big for Int gives null, and that falls back to MAX_BYTES.
        val served = CAP.find(response.text)?.groupValues?.get(1)?.toIntOrNull()
            ?: return MAX_BYTES
        // Zero or negative means "keep the default".
        return if (served > 0) served else MAX_BYTES
    }

    companion object {
        const val PATH = "/api/debug/upload"
        const val LIST_PATH = "/api/debug/list"
        const val ENV_PATH = "/api/env"
        const val CAPTURE_MIME = "text/plain"

        /** Tag used when the caller doesn't name one. */
        const val TAG_KATAS = "katas"

        /** Default byte cap, used when the server doesn't serve its own. A capture
         *  over it is rejected before upload. */
        const val MAX_BYTES = 256 * 1024

        private val CAP = Regex("\"limits\"\\s*:\\s*\\{[^}]*?\"debug_log_max\"\\s*:\\s*(\\d+)", RegexOption.DOT_MATCHES_ALL)

        // A flat scan: the list entries are pulled one brace level at a time.
        private val ITEMS = Regex("\"items\"\\s*:\\s*\\[(.*)\\]", RegexOption.DOT_MATCHES_ALL)
        private val OBJECT = Regex("\\{([^{}]*)\\}")
        private val FIELD_NAME = Regex("\"name\"\\s*:\\s*\"([^\"]*)\"")
        private val FIELD_KIND = Regex("\"kind\"\\s*:\\s*\"([^\"]*)\"")

        /** Filename of a [tag] capture at [stamp]. */
        fun captureFileName(stamp: String, tag: String = TAG_KATAS) = "$stamp-$tag.txt"

        /** The tag rule: lower-case slug, 1–32 chars. */
        fun isValidTag(tag: String) = TAG_RE.matches(tag)

        const val STAMP_FORMAT = "yyyyMMdd-HHmmss"
        /**
         * At most 32 characters: one leading letter or digit, then up to 31 more. "katas" passes,
         * but "-x" fails.
         */
        private val TAG_RE = Regex("^[a-z0-9][a-z0-9-]{0,31}$")
    }

    // The error is wrapped so that captureUploadError() can recover it from the Result.
    private fun fail(error: CaptureUploadError): Result<String> = Result.failure(CaptureUploadThrowable(error))
}

/** The [CaptureUploadError] carried by a caught failure, falling back to a Transport carrying just the type name. */
fun Throwable.captureUploadError(): CaptureUploadError =
    (this as? CaptureUploadThrowable)?.error
        ?: CaptureUploadError.Transport(this::class.simpleName ?: "error")
