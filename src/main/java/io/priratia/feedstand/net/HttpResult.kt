package io.priratia.feedstand.net

/** Outcome of one fetch attempt. */
sealed interface HttpResult {
    /** New body + the validators to store for the next conditional request (which may be null). */
    data class Success(
        val body: String,
        val etag: String?,
        val lastModified: String?,
        /** Final URL after redirects. */
        val finalUrl: String,
        val contentType: String?,
    ) : HttpResult

    /** 304 Not Modified. */
    data object NotModified : HttpResult
}
