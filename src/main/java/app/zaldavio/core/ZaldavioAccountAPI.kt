package app.zaldavio.core

/** The app service's account endpoint ([ZaldavioAppConfig.meURL]). */
object ZaldavioAccountAPI {
    /** The signed-in account; throws on a non-2xx reply or an unreadable body. */
    suspend fun fetchAccount(accessToken: String, http: HttpClient): AccountInfo {
        val resp = http.send(
            HttpRequest(
                method = "GET",
                url = ZaldavioAppConfig.meURL,
                headers = mapOf("Authorization" to "Bearer $accessToken", "Accept" to "application/json"),
            ),
        )
        if (!resp.isSuccess) error("account fetch HTTP ${resp.status}")
        return AccountInfo.parse(resp.text)
    }
}
