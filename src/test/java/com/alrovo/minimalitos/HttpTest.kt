/*
 * Tests sign-in, the current-data fetch and resumable download against the fixture's GameServer,
 * plus a bare JDK HttpServer for one case. progress collects every (written, total) pair that the
 * download reports. assertMonotonic checks that the written count never goes backwards. close()
 * puts back the default user, because one test signs in with a wrong password.
 */
package com.alrovo.minimalitos

import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.http.HTTP
import com.alrovo.minimalitos.http.serializations.JackpotType
import com.alrovo.minimalitos.http.trySignInOnce
import com.alrovo.minimalitos.models.User
import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.ClientRequestException
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val app = AppFixture(GameServer())
    private val dst = File(app.context.cacheDir, "pack.zip")
    private val progress = mutableListOf<Pair<Long, Long?>>()

    @After
    fun close() {
        Configuration.user = Configuration.defaultUser
        app.close()
    }

    @Test
    fun `signs in as the configured user and fetches the current round`() = runBlocking {
        assertTrue(trySignInOnce().token.isNotEmpty())
        val data = HTTP.safeFetchCurrentData(app.context)
        val events = data.lastEvents!!
        assertEquals(3, events.size)
        // The newest history event is the round just ended: its id is one before nextTir, and its
        // result equals result.
        assertEquals(data.nextTir - 1, events[0].publicId)
        assertEquals(events[0].eventResult, data.result)
        assertEquals(listOf(JackpotType.BIG, JackpotType.MEGA, JackpotType.SUPER), data.jackpotsList().map { it.type })
    }

    @Test
    fun `a wrong password is refused`() {
        Configuration.user = User(Configuration.defaultUser.login, "wrong")
        // A refused sign-in surfaces as Ktor's ClientRequestException carrying the 401 reply.
        val e = assertThrows(ClientRequestException::class.java) { runBlocking { trySignInOnce() } }
        assertEquals(401, e.response.status.value)
    }

    private fun assertMonotonic() =
        assertEquals(progress.map { it.first }.sorted(), progress.map { it.first })

    @Test
    fun `a partial download is resumed with Range and appended`() = runBlocking {
        val size = app.server.pack.size.toLong()
        // The first 1000 bytes are already on disk, so the download should request only the rest.
        dst.writeBytes(app.server.pack.copyOf(1000))
        HTTP.downloadResumable(HTTP.getResourceDownloadUrl(GameServer.PACK_ID).url, dst) { w, t -> progress += w to t }
        assertArrayEquals(app.server.pack, dst.readBytes())
        assertEquals(listOf("bytes=1000-"), app.server.downloadRanges)
        // The first report already counts the 1000 resumed bytes, with the total known.
        assertEquals(1000L to size, progress.first())
        assertEquals(size to size, progress.last())
        assertMonotonic()
    }

    @Test
    fun `a 200 reply to a Range request restarts the file from zero`() {
        val body = ByteArray(3000) { 7 }
        val plain = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // This server ignores Range and always answers 200 with the full 3000 bytes.
            createContext("/") { ex -> ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) } }
            start()
        }
        try {
            // 5000 stale bytes, more than the body, so appending would leave a wrong file: the
            // download must truncate and start over.
            dst.writeBytes(ByteArray(5000))
            runBlocking { HTTP.downloadResumable("http://127.0.0.1:${plain.address.port}/f", dst) { w, t -> progress += w to t } }
            assertArrayEquals(body, dst.readBytes())
            assertMonotonic()
        } finally {
            plain.stop(0)
        }
    }
}
