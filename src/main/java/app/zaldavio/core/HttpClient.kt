package app.zaldavio.core

/** The engine's one networking dependency: perform an HTTP request. */
interface HttpClient {
    /**
     * Status codes are left to callers, e.g. via HttpResponse.isSuccess.
     */
    suspend fun send(request: HttpRequest): HttpResponse
}
