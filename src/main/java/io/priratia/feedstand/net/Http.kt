package io.priratia.feedstand.net

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's one HTTP client (plain [HttpURLConnection], run on the IO dispatcher).
 *
 * [get] is the feed/page fetch: a conditional GET that follows redirects (also across
 * http/https) and throws on a non-2xx status. [request] is the sync APIs' call: it returns
 * error statuses with their body instead of throwing.
 */
object Http {

    data class ApiResponse(val code: Int, val body: String)

    private const val USER_AGENT = "Feedstand/1.0 (Android)"
    private const val MAX_REDIRECTS = 8

    /** Conditional GET: [etag] and [lastModified] are the validators stored from the last fetch. */
    suspend fun get(url: String, etag: String? = null, lastModified: String? = null): HttpResult =
        withContext(Dispatchers.IO) {
            var current = url
            repeat(MAX_REDIRECTS + 1) {
                val conn = open(current, "GET")
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", "application/rss+xml, application/atom+xml, application/feed+json, application/xml;q=0.9, text/html;q=0.8, */*;q=0.5")
                etag?.let { conn.setRequestProperty("If-None-Match", it) }
                lastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
                try {
                    val code = conn.responseCode
                    val location = conn.getHeaderField("Location")
                    if (code in 300..399 && code != 304 && location != null) {
                        current = URL(URL(current), location).toString()
                        return@repeat
                    }
                    if (code == 304) return@withContext HttpResult.NotModified
                    if (code !in 200..299) throw IOException("HTTP $code")
                    val contentType = conn.contentType
                    val body = decode(conn.inputStream.use { it.readBytes() }, contentType)
                    return@withContext HttpResult.Success(
                        body = body,
                        etag = conn.getHeaderField("ETag"),
                        lastModified = conn.getHeaderField("Last-Modified"),
                        finalUrl = current,
                        contentType = contentType,
                    )
                } finally {
                    conn.disconnect()
                }
            }
            throw IOException("Too many redirects")
        }

    /** One API call; a JSON body is sent as JSON, any other body as a form. */
    suspend fun request(
        method: String,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
    ): ApiResponse = withContext(Dispatchers.IO) {
        val conn = open(url, method)
        conn.setRequestProperty("Accept", "application/json")
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        try {
            if (body != null) {
                val isJson = body.trimStart().let { it.startsWith("{") || it.startsWith("[") }
                conn.setRequestProperty(
                    "Content-Type",
                    if (isJson) "application/json; charset=utf-8" else "application/x-www-form-urlencoded; charset=utf-8",
                )
                val bytes = body.toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            val stream: InputStream? = if (code >= 400) conn.errorStream else conn.inputStream
            ApiResponse(code, stream?.use { decode(it.readBytes(), conn.contentType) } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String, method: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", USER_AGENT)
        return conn
    }

    /** Charset from the Content-Type header, else from an XML prolog, else UTF-8. */
    private fun decode(bytes: ByteArray, contentType: String?): String {
        val declared = contentType?.let { Regex("charset=\"?([\\w.:-]+)", RegexOption.IGNORE_CASE).find(it) }
            ?.groupValues?.get(1)
            ?: Regex("^\\s*<\\?xml[^>]*encoding=[\"']([\\w.:-]+)").find(String(bytes, 0, minOf(bytes.size, 200), Charsets.ISO_8859_1))
                ?.groupValues?.get(1)
        val charset = try { declared?.let { Charset.forName(it) } } catch (_: Exception) { null } ?: Charsets.UTF_8
        return String(bytes, charset)
    }
}
