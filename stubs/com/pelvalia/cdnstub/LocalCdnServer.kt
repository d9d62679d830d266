// Stand-in for the try-on library's CDN: serves a folder (by default stubs/cdn) over HTTP on 127.0.0.1;
// GET <path> answers the file at root/<path> (query ignored), anything else 404 with a JSON description.
package com.pelvalia.cdnstub

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

class LocalCdnServer(val root: File = File("stubs/cdn")) {
    private var server: HttpServer? = null

    // Request paths in arrival order.
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    // Base URL to set as the system property facecake.cdn.url, e.g. http://127.0.0.1:40123/
    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}/"

    fun start(port: Int = 0): LocalCdnServer {
        val base = root.toPath().toAbsolutePath().normalize()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requests.add(path)
                val file = base.resolve(path.trimStart('/')).normalize().toFile()
                val found = exchange.requestMethod == "GET" && file.toPath().startsWith(base) && file.isFile
                val body = if (found) file.readBytes() else "{\"description\":\"Not found: $path\"}".toByteArray()
                exchange.responseHeaders.add("Content-Type", if (found && !path.endsWith(".json")) "application/octet-stream" else "application/json")
                exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
