package io.priratia.feedstand

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A small HTTP server on 127.0.0.1 (random port) that tests start for feeds, pages and images.
 * `route(path) { request -> Response }` answers a path; unknown paths get 404. Every request is recorded.
 */
class TestHttpServer : AutoCloseable {
    data class Request(val method: String, val path: String, val query: String?, val headers: Map<String, String>, val body: String)
    data class Response(val status: Int = 200, val body: String = "", val contentType: String = "text/html; charset=utf-8", val headers: Map<String, String> = emptyMap())

    private val routes = mutableMapOf<String, (Request) -> Response>()
    val requests = java.util.Collections.synchronizedList(mutableListOf<Request>())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val req = Request(
                ex.requestMethod, ex.requestURI.path, ex.requestURI.rawQuery,
                ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull().orEmpty() },
                ex.requestBody.readBytes().decodeToString(),
            )
            requests += req
            val res = synchronized(routes) { routes[req.path] }?.invoke(req) ?: Response(404, "not found")
            val bytes = res.body.encodeToByteArray()
            ex.responseHeaders.add("Content-Type", res.contentType)
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val noBody = res.status == 304 || res.status == 204 || req.method == "HEAD"
            ex.sendResponseHeaders(res.status, if (noBody) -1 else bytes.size.toLong())
            if (!noBody) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        start()
    }

    val port: Int get() = server.address.port
    fun url(path: String) = "http://127.0.0.1:$port$path"

    fun route(path: String, handler: (Request) -> Response) = apply { synchronized(routes) { routes[path] = handler } }
    fun serve(path: String, body: String, contentType: String = "text/html; charset=utf-8") =
        route(path) { Response(body = body, contentType = contentType) }

    override fun close() = server.stop(0)
}
