/*
 * Stand-in for the app's servers, which can't be had here: the game server (sign-in and the
 * current round's data) and the version controller (resource pack check, download URL and the
 * pack itself). A small HTTP server on 127.0.0.1, started by the tests and by the start command;
 * every reply is computed from its state and the request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GameServer(
    port: Int = 0,
    private val roundMs: Long = 20_000,
    private val dropChance: Double = 0.3,
    private val login: String = "minimalitos_public_stream",
    private val password: String = "minimalitos_public_stream",
    private val gameId: String = "119",
    private val packageName: String = "com.alrovo.minimalitos",
    private val urlLifetimeMs: Long = 60_000,
    private val random: Random = Random.Default
) : Closeable {

    private class JackpotState(val type: String, val base: Double, val growth: Double) {
        var value = base
        var sum: Double? = null
        var receipt: Int? = null
    }

    private class Event(val publicId: Int, val ball: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    // ---- Rounds ----
    private val startMs = System.currentTimeMillis()
    private var roundsDrawn = 0
    private var nextTir = 1000
    private val events = ArrayList<Event>()
    private var receipts = 500
    private val jackpots = listOf(
        JackpotState("BIG", 100.0, 1.25),
        JackpotState("MEGA", 500.0, 2.5),
        JackpotState("SUPER", 1000.0, 5.0)
    )

    /** Set by a test: the pack download answers this status instead of the pack. */
    @Volatile var downloadFailure: Int? = null
    /** Each dropped jackpot's sum by its receipt id. */
    val drops: MutableMap<Int, Double> = java.util.concurrent.ConcurrentHashMap()
    /** The Range header of each pack download, null where it had none. */
    val downloadRanges: MutableList<String?> = java.util.Collections.synchronizedList(mutableListOf())

    // ---- The resource pack ----
    val pack: ByteArray = buildPack()
    val packSha256: String = MessageDigest.getInstance("SHA-256").digest(pack).joinToString("") { "%02x".format(it) }

    init {
        // Three rounds were played before the server came up, so the history is full.
        repeat(3) { drawRound() }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "game-server").apply { isDaemon = true } }
        server.createContext("/") { ex -> runCatching { route(ex) }.onFailure { reply(ex, 500, error(it.toString())) }; ex.close() }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path.endsWith("/auth/signIn") -> signIn(ex)
            path.endsWith("/roulette/currentData") -> currentData(ex)
            path == "/api/resources/check" -> checkResource(ex)
            path.matches(Regex("/api/resources/\\d+/download-url")) -> downloadUrl(ex, path.split('/')[3].toInt())
            path.matches(Regex("/files/\\d+\\.zip")) -> download(ex)
            else -> reply(ex, 404, error("no such endpoint: $path"))
        }
    }

    private fun signIn(ex: HttpExchange) {
        val body = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        if (body["login"]?.jsonPrimitive?.content == login && body["password"]?.jsonPrimitive?.content == password) {
            reply(ex, 200, buildJsonObject { put("token", UUID.randomUUID().toString()) })
        } else {
            reply(ex, 401, error("wrong login or password"))
        }
    }

    @Synchronized
    private fun currentData(ex: HttpExchange) {
        val request = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val game = request["game_id"]?.jsonPrimitive?.content
        if (game != gameId) return reply(ex, 404, error("no game $game"))
        val lastEvents = request["options"]?.jsonObject?.get("last_events")?.jsonObject
        val cnt = lastEvents?.get("cnt")?.jsonPrimitive?.int ?: 3
        val offset = lastEvents?.get("offset")?.jsonPrimitive?.int ?: 0

        val now = System.currentTimeMillis()
        val ended = ((now - startMs) / roundMs).toInt()
        while (roundsDrawn < ended + 3) drawRound()
        val roundEnd = startMs + (ended + 1) * roundMs
        reply(ex, 200, buildJsonObject {
            put("time", ((roundEnd - now + 999) / 1000).toInt())
            put("result", events.first().ball)
            put("nextTir", nextTir)
            put("lastEvents", buildJsonArray {
                events.drop(offset).take(cnt).forEach {
                    add(buildJsonObject { put("publicId", it.publicId); put("eventResult", it.ball) })
                }
            })
            put("jackpots", buildJsonArray {
                jackpots.forEach {
                    add(buildJsonObject {
                        put("type", it.type)
                        put("value", it.value)
                        put("jackpotSum", it.sum)
                        put("precision", 2)
                        put("currencySymbol", "$")
                        put("receipt", it.receipt)
                    })
                }
            })
        })
    }

    /** Ends the round nextTir: draws its ball, grows the jackpots and maybe drops one. */
    private fun drawRound() {
        events.add(0, Event(nextTir, BALLS.random(random)))
        nextTir++
        roundsDrawn++
        jackpots.forEach { it.value += it.growth; it.sum = null; it.receipt = null }
        if (roundsDrawn > 3 && random.nextDouble() < dropChance) {
            val j = jackpots.random(random)
            j.sum = j.value
            j.receipt = ++receipts
            drops[receipts] = j.value
            j.value = j.base
        }
    }

    private fun checkResource(ex: HttpExchange) {
        val query = query(ex)
        reply(ex, 200, buildJsonObject {
            if (query["packageName"] == packageName) {
                put("available", true)
                put("resource", buildJsonObject {
                    put("id", PACK_ID)
                    put("hashAlgo", "SHA-256")
                    put("hashHex", packSha256)
                    put("size", pack.size)
                })
            } else {
                put("available", false)
            }
        })
    }

    private fun downloadUrl(ex: HttpExchange, id: Int) {
        if (id != PACK_ID) return reply(ex, 404, error("no resource $id"))
        val expires = System.currentTimeMillis() + urlLifetimeMs
        reply(ex, 200, buildJsonObject { put("url", "$url/files/$id.zip?expires=$expires") })
    }

    private fun download(ex: HttpExchange) {
        val range = ex.requestHeaders.getFirst("Range")
        downloadRanges.add(range)
        val expires = query(ex)["expires"]?.toLongOrNull() ?: 0L
        if (System.currentTimeMillis() > expires) return reply(ex, 401, error("download URL expired"))
        downloadFailure?.let { return reply(ex, it, error("download failed")) }

        val start = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        if (range != null && start >= pack.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${pack.size}")
            return reply(ex, 416, error("range past the end"))
        }
        if (range != null) ex.responseHeaders.add("Content-Range", "bytes $start-${pack.size - 1}/${pack.size}")
        ex.responseHeaders.add("Content-Type", "application/zip")
        ex.sendResponseHeaders(if (range != null) 206 else 200, pack.size - start)
        ex.responseBody.use { it.write(pack, start.toInt(), (pack.size - start).toInt()) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun error(message: String) = buildJsonObject { put("error", message) }

    private fun reply(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PACK_ID = 1
        val BALLS = listOf("00") + (0..12).map { it.toString() }
        const val FRAME_SIZE = 16
        const val FRAMES = 60
        /** The finish ends before the other flask's draft reaches its trigger frame (11 + 24). */
        const val FINISH_FRAMES = 30

        /** Each kind of animation has its colour (R, G); B tells the ball of the pak apart. */
        private val KINDS = linkedMapOf(
            "draft/draft" to intArrayOf(0x40, 0x90),
            "pause/pause" to intArrayOf(0xE0, 0xC0),
            "anim_1/anim_1" to intArrayOf(0x30, 0xD0),
            "anim_2/anim_2" to intArrayOf(0xF0, 0x70),
            "finish/finish" to intArrayOf(0x90, 0x40)
        )

        /** The pak paths under minimalitos_hd, each with the RGBA colour of its frames. */
        val paks: Map<String, Int> = KINDS.flatMap { (prefix, rg) ->
            // The draft kind has no "_00" pak.
            val balls = if (prefix.startsWith("draft")) BALLS.drop(1) else BALLS
            balls.map { ball ->
                "$prefix" + "_$ball.pak" to
                    ((rg[0] shl 24) or (rg[1] shl 16) or (BALLS.indexOf(ball) * 16 shl 8) or 0xFF)
            }
        }.toMap()

        /** The pak whose frames have this colour (RGBA as read from a frame's first pixel). */
        fun pakOfColour(rgba: Int): String? = paks.entries.firstOrNull { it.value == rgba }?.key

        /** A PAK0 file: header, frame table (offset, length), then raw RGBA frames of rgbaOf(frame). */
        fun pakFile(frames: Int = FRAMES, size: Int = FRAME_SIZE, rgbaOf: (frame: Int) -> Int): ByteArray {
            val frameBytes = size * size * 4
            val dataOffset = 32 + frames * 16
            val buf = ByteBuffer.allocate(dataOffset + frames * frameBytes).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(0x304B4150).putInt(1).putInt(frames).putInt(size).putInt(size).putInt(size * 4)
            buf.putLong(dataOffset.toLong())
            repeat(frames) { i -> buf.putLong(i.toLong() * frameBytes).putLong(frameBytes.toLong()) }
            buf.order(ByteOrder.BIG_ENDIAN)
            repeat(frames) { i -> repeat(size * size) { buf.putInt(rgbaOf(i)) } }
            return buf.array()
        }

        private fun buildPack(): ByteArray {
            val out = ByteArrayOutputStream()
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("minimalitos_hd/"))
                paks.forEach { (path, colour) ->
                    zip.putNextEntry(ZipEntry("minimalitos_hd/$path"))
                    zip.write(pakFile(if (path.startsWith("finish")) FINISH_FRAMES else FRAMES) { colour })
                }
            }
            return out.toByteArray()
        }
    }
}
