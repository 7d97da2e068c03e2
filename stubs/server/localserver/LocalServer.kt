// Local stand-in for the radio streams (ICY), the iTunes search API, the Wikipedia API and the remote
// configuration file, so that nothing reaches the internet in a run or a test. A small HTTP/1.0 server
// on 127.0.0.1 only, answering from the files in its data folder:
//   GET /stream/<name>      ICY stream: silent MP3 frames, StreamTitle blocks from playlists/<name>.txt
//                           (else playlists/default.txt), one title a line, taken in turn
//   GET /search?term=...    iTunes search over itunes.json (every word of the term in artist + track)
//   GET /w/api.php/?...     Wikipedia action=query, generator=prefixsearch (gpssearch: title starts with)
//                           or generator=search (gsrsearch: title or extract contains), over wiki/*.json
//   GET /art/<file>         images of data/art/ (iTunes artwork and Wikipedia thumbnails)
//   GET /config.json        remote_config.json
// Start: LocalServer(port, dataDir).start() from a test, or main(arrayOf(port, dataDir)) from a run.
package localserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class LocalServer(val port: Int = 8765, val dataDir: File = File("stubs/server/data")) {

    private var serverSocket: ServerSocket? = null
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    fun start(): LocalServer {
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress("127.0.0.1", port))
        serverSocket = socket
        thread(isDaemon = true, name = "LocalServer-$port") {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                clients.add(client)
                thread(isDaemon = true, name = "LocalServer-client") {
                    try {
                        client.use { handle(it) }
                    } catch (e: IOException) {
                        // the client went away
                    } finally {
                        clients.remove(client)
                    }
                }
            }
        }
        return this
    }

    /** Stops accepting and closes the open connections (ends the streams). */
    fun stop() {
        serverSocket?.close()
        serverSocket = null
        clients.forEach { it.close() }
    }

    private fun handle(socket: Socket) {
        val input = socket.getInputStream()
        val requestLine = readLine(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val out = BufferedOutputStream(socket.getOutputStream())
        val parts = requestLine.split(" ")
        if (parts.size < 2 || parts[0] != "GET") return respond(out, "405 Method Not Allowed", "text/plain", "GET only")
        val path = parts[1].substringBefore('?')
        val params = parts[1].substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val host = headers["host"] ?: "127.0.0.1:$port"
        when {
            path.startsWith("/stream/") && SAFE_NAME.matches(path.removePrefix("/stream/")) ->
                stream(out, path.removePrefix("/stream/"), headers["icy-metadata"] == "1")
            path == "/search" -> respond(out, "200 OK", JSON, search(params, host).toString())
            path == "/w/api.php" || path == "/w/api.php/" -> respond(out, "200 OK", JSON, wikipedia(params, host).toString())
            path == "/config.json" -> sendFile(out, File(dataDir, "remote_config.json"), JSON)
            path.startsWith("/art/") && SAFE_NAME.matches(path.removePrefix("/art/")) ->
                sendFile(out, File(dataDir, "art/" + path.removePrefix("/art/")), "image/png")
            else -> respond(out, "404 Not Found", "text/plain", "not found: $path")
        }
    }

    // --- ICY stream ---------------------------------------------------------------------------

    private fun stream(out: OutputStream, name: String, withMetadata: Boolean) {
        val playlist = File(dataDir, "playlists/$name.txt").takeIf { it.isFile } ?: File(dataDir, "playlists/default.txt")
        val titles = playlist.readLines(Charsets.UTF_8).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: $name\r\nicy-br: 128\r\n" +
            (if (withMetadata) "icy-metaint: $METAINT\r\n" else "") + "\r\n").toByteArray(Charsets.ISO_8859_1))
        val started = System.nanoTime()
        var audioBytes = 0L
        var titleShown = -1L
        while (true) {
            writeAudio(out, audioBytes, METAINT)
            audioBytes += METAINT
            if (withMetadata) {
                // A new title every TITLE_SECONDS of audio; blocks in between are empty (length 0).
                val titleNumber = (audioBytes - METAINT) / (BYTES_PER_SECOND * TITLE_SECONDS)
                if (titleNumber != titleShown && titles.isNotEmpty()) {
                    titleShown = titleNumber
                    writeMetadata(out, titles[(titleNumber % titles.size).toInt()])
                } else {
                    out.write(0)
                }
            }
            out.flush()
            // Real-time pace: wait until the audio sent so far is due.
            val dueNanos = started + audioBytes * 1_000_000_000L / BYTES_PER_SECOND
            val waitMillis = (dueNanos - System.nanoTime()) / 1_000_000
            if (waitMillis > 0) Thread.sleep(waitMillis)
        }
    }

    /** Writes [count] bytes of the endless run of silent frames, from stream offset [offset]. */
    private fun writeAudio(out: OutputStream, offset: Long, count: Int) {
        var framePos = (offset % FRAME.size).toInt()
        var left = count
        while (left > 0) {
            val n = minOf(left, FRAME.size - framePos)
            out.write(FRAME, framePos, n)
            left -= n
            framePos = 0
        }
    }

    private fun writeMetadata(out: OutputStream, title: String) {
        // "{now}" in a playlist line stands for the time the title goes on air (UTC, ISO 8601).
        val text = title.replace("{now}", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        val bytes = "StreamTitle='$text';".toByteArray(Charsets.UTF_8).let { it.copyOf(minOf(it.size, 255 * 16)) }
        val blocks = (bytes.size + 15) / 16
        out.write(blocks)
        out.write(bytes.copyOf(blocks * 16))
    }

    // --- iTunes search ------------------------------------------------------------------------

    private fun search(params: Map<String, String>, host: String): JsonObject {
        val words = words(params["term"].orEmpty())
        val limit = params["limit"]?.toIntOrNull() ?: 50
        val catalogue = JsonParser.parseString(File(dataDir, "itunes.json").readText()).asJsonArray
        val results = JsonArray()
        catalogue.map { it.asJsonObject }
            .filter { track ->
                val known = words(track.text("artistName") + " " + track.text("trackName")).toSet()
                words.isNotEmpty() && known.containsAll(words)
            }
            .take(limit)
            .forEach { track ->
                val result = track.deepCopy()
                // The catalogue names an image of data/art/; the answer points back at this server.
                track.get("artworkUrl100")?.let { result.addProperty("artworkUrl100", "http://$host/art/${it.asString}") }
                results.add(result)
            }
        return JsonObject().apply {
            addProperty("resultCount", results.size())
            add("results", results)
        }
    }

    private fun words(text: String) =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    // --- Wikipedia API ------------------------------------------------------------------------

    private fun wikipedia(params: Map<String, String>, host: String): JsonObject {
        val answer = JsonObject().apply { addProperty("batchcomplete", true) }
        if (params["action"] != "query") return answer
        val prefix = when (params["generator"]) {
            "prefixsearch" -> true
            "search" -> false
            else -> return answer
        }
        val searched = (if (prefix) params["gpssearch"] else params["gsrsearch"]).orEmpty()
            .replace("\"", "").trim().lowercase()
        val limit = (if (prefix) params["gpslimit"] else params["gsrlimit"])?.toIntOrNull() ?: 10
        if (searched.isEmpty()) return answer
        val articles = File(dataDir, "wiki").listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .sortedBy { it.name }
            .map { JsonParser.parseString(it.readText()).asJsonObject }
        val matches = articles.filter {
            val title = it.text("title").lowercase()
            if (prefix) title.startsWith(searched)
            else title.contains(searched) || it.text("extract").lowercase().contains(searched)
        }.take(limit)
        if (matches.isEmpty()) return answer

        val pages = JsonArray()
        matches.forEachIndexed { index, article ->
            pages.add(JsonObject().apply {
                add("pageid", article.get("pageid"))
                addProperty("ns", 0)
                addProperty("title", article.text("title"))
                addProperty("index", index + 1)
                addProperty("extract", article.text("extract"))
                article.get("thumbnail")?.asString?.let { image ->
                    val (width, height) = pngSize(File(dataDir, "art/$image"))
                    add("thumbnail", JsonObject().apply {
                        addProperty("source", "http://$host/art/$image")
                        addProperty("width", width)
                        addProperty("height", height)
                    })
                }
            })
        }
        answer.add("query", JsonObject().apply { add("pages", pages) })
        return answer
    }

    /** Width and height from a PNG's IHDR chunk. */
    private fun pngSize(file: File): Pair<Int, Int> {
        val header = ByteArray(24)
        DataInputStream(file.inputStream()).use { it.readFully(header) }
        fun int(at: Int) = (0..3).fold(0) { acc, i -> (acc shl 8) or (header[at + i].toInt() and 0xFF) }
        return int(16) to int(20)
    }

    // --- HTTP plumbing ------------------------------------------------------------------------

    private fun sendFile(out: OutputStream, file: File, type: String) {
        if (file.isFile) respond(out, "200 OK", type, file.readBytes())
        else respond(out, "404 Not Found", "text/plain", "not found: ${file.name}")
    }

    private fun respond(out: OutputStream, status: String, type: String, body: String) =
        respond(out, status, "$type; charset=utf-8", body.toByteArray(Charsets.UTF_8))

    private fun respond(out: OutputStream, status: String, type: String, body: ByteArray) {
        out.write("HTTP/1.0 $status\r\ncontent-type: $type\r\ncontent-length: ${body.size}\r\nconnection: close\r\n\r\n"
            .toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun JsonObject.text(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    companion object {
        private const val JSON = "application/json"
        const val METAINT = 8192
        /** 128 kbps */
        const val BYTES_PER_SECOND = 16000L
        const val TITLE_SECONDS = 4L
        private val SAFE_NAME = Regex("[A-Za-z0-9_-][A-Za-z0-9_.-]*")

        /** A silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, joint stereo, no padding (417 bytes). */
        private val FRAME = ByteArray(417).also {
            it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64
        }
    }
}

/** Runs the server until the process ends: arguments [port] [data folder]. */
fun main(args: Array<String>) {
    val server = LocalServer(args.getOrNull(0)?.toInt() ?: 8765, File(args.getOrNull(1) ?: "stubs/server/data")).start()
    println("LocalServer: http://127.0.0.1:${server.port}/ serving ${server.dataDir.absolutePath}")
    Thread.currentThread().join()
}
