package ru.veldatia.tomochat.start

import android.provider.MediaStore.MediaColumns
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.MessageDigest

/**
 * Start lines for saving to the gallery and self-update: `serve <port> <dir>` serves the files under
 * dir on 127.0.0.1, `gallery` prints what the gallery holds, `installs allow|refuse` is the host's
 * setting for installs from this source.
 */
fun mediaSteps(host: Host, word: String, rest: String): Boolean {
    when (word) {
        "serve" -> {
            val server = serve(rest.substringBefore(' ').toInt(), File(rest.substringAfter(' ').trim()))
            host.out("serving on http://127.0.0.1:${server.address.port}/")
        }
        "gallery" -> host.gallery.rows.forEach { (uri, row) ->
            val bytes = host.gallery.file(uri).readBytes()
            val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            host.out("$uri ${row.getAsString(MediaColumns.RELATIVE_PATH)}/${row.getAsString(MediaColumns.DISPLAY_NAME)} " +
                "${row.getAsString(MediaColumns.MIME_TYPE)} pending=${row.getAsInteger(MediaColumns.IS_PENDING)} " +
                "${bytes.size} bytes sha256 $sha")
        }
        "installs" -> shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(rest == "allow")
        else -> return false
    }
    return true
}

/** Serves the files under [dir] on 127.0.0.1:[port] (0: any free port) at 64 KB per 10 ms; others are 404. */
fun serve(port: Int, dir: File): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange ->
        val file = File(dir, exchange.requestURI.path)
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    exchange.responseBody.write(buffer, 0, read)
                    exchange.responseBody.flush()
                    Thread.sleep(10)
                }
            }
        }
        exchange.close()
    }
    start()
}
