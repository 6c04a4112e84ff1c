package app.zaldavio.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Production [HttpClient] backed by OkHttp. Thin adapter: the actual work happens
 * off the main thread ([Dispatchers.IO]).
 */
class OkHttpNetClient(private val client: OkHttpClient = OkHttpClient()) : HttpClient {
    override suspend fun send(request: HttpRequest): HttpResponse = withContext(Dispatchers.IO) {
        // An unparseable Content-Type yields a null media type instead of throwing.
        val mediaType = request.headers["Content-Type"]?.toMediaTypeOrNull()
        val body = when {
            request.body != null -> request.body.toRequestBody(mediaType)
            // OkHttp refuses a null body for POST/PUT/PATCH; send an empty body instead.
            request.method in METHODS_WITH_BODY -> ByteArray(0).toRequestBody(mediaType)
            else -> null
        }
        val okRequest = Request.Builder()
            .url(request.url)
            .method(request.method, body)
            .apply { request.headers.forEach { (name, value) -> header(name, value) } }
            .build()
        // execute() blocks, hence the IO dispatcher. Non-2xx codes are returned, not thrown. A
        // missing body becomes an empty array, and use closes the response.
        client.newCall(okRequest).execute().use { response ->
            HttpResponse(response.code, response.body?.bytes() ?: ByteArray(0))
        }
    }

    private companion object {
        val METHODS_WITH_BODY = setOf("POST", "PUT", "PATCH")
    }
}
