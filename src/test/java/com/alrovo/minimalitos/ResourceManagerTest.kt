/*
 * Runs the resource pack install through AppFixture against a fresh GameServer and checks the
 * status messages it reports. Before an install, a test can plant leftover state in the cache's
 * pak folder: a part file, a finished zip or an unpacking marker, each named by the pack's
 * SHA-256. The server's list of Range headers shows whether a download resumed or started over.
 * The server's downloadFailure field and ShadowStatFs make installs fail on purpose.
 */
package com.alrovo.minimalitos

import com.alrovo.minimalitos.io.PakStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class ResourceManagerTest {
    private val app = AppFixture(GameServer())
    private val statuses = mutableListOf<String>()
    private val cache = File(app.context.cacheDir, "pak").apply { mkdirs() }
    /**
     * The half-downloaded pack, named by the hash the server reports.
     */
    private val part = File(cache, "${app.server.packSha256}.zip.part")

    @After
    fun close() = app.close()

    private fun string(id: Int) = app.context.getString(id)

    @Test
    fun `a first start installs the pack and a second one finds it installed`() {
        assertTrue(app.install(statuses = statuses))
        assertEquals(listOf(R.string.res_check, R.string.res_downloading, R.string.res_verify,
            R.string.res_unpacking, R.string.res_installed).map(::string), statuses)
        // 60 is GameServer.FRAMES, so this is the anim_2 pak from the server's pack.
        assertEquals(60, PakStream.openFromAssets(app.context, "anim_2/anim_2_00.pak").use { it.frameCount })

        statuses.clear()
        assertTrue(app.install(statuses = statuses))
        assertEquals(listOf(string(R.string.res_check), string(R.string.res_already_installed)), statuses)
    }

    @Test
    fun `a pack not available for the package ends the check`() {
        assertFalse(app.install("com.example.other", statuses))
        assertEquals(string(R.string.res_not_available), statuses.last())
    }

    @Test
    fun `an existing part is resumed with a Range request`() {
        // The first 1000 bytes of the real pack, so the resumed rest completes it.
        part.writeBytes(app.server.pack.copyOf(1000))
        assertTrue(app.install(statuses = statuses))
        assertTrue(string(R.string.res_resume_download) in statuses)
        // A single request asked for the rest from byte 1000.
        assertEquals(listOf("bytes=1000-"), app.server.downloadRanges)
    }

    @Test
    fun `a download that does not match the checksum is deleted`() {
        // 1000 zero bytes followed by the server's bytes from 1000 onward do not hash to
        // packSha256.
        part.writeBytes(ByteArray(1000))
        assertFalse(app.install(statuses = statuses))
        assertEquals(string(R.string.res_mismatch_checksum), statuses.last())
        assertFalse(part.exists())
    }

    @Test
    fun `a range past the end drops the part and downloads again from the start`() {
        part.writeBytes(ByteArray(app.server.pack.size))
        assertTrue(app.install(statuses = statuses))
        // A part as long as the pack makes the first request start at pack.size, which GameServer
        // answers with 416. The install then asks again with no Range.
        assertEquals(listOf("bytes=${app.server.pack.size}-", null), app.server.downloadRanges)
    }

    @Test
    fun `a zip left with its unpacking marker is unpacked again`() {
        File(cache, "${app.server.packSha256}.zip").writeBytes(app.server.pack)
        File(cache, "${app.server.packSha256}.unpacking").createNewFile()
        assertTrue(app.install(statuses = statuses))
        assertEquals(string(R.string.res_resume_install), statuses[1])
        // Nothing is downloaded; the zip already on disk is unpacked again.
        assertTrue(app.server.downloadRanges.isEmpty())
        assertFalse(File(cache, "${app.server.packSha256}.unpacking").exists())
    }

    @Test
    fun `not enough storage and a failed download end the install`() {
        // ShadowStatFs takes total, free and available block counts, and 0 available blocks leaves
        // no room.
        ShadowStatFs.registerStats(app.context.cacheDir, 100, 0, 0)
        assertFalse(app.install(statuses = statuses))
        assertTrue(statuses.last(), statuses.last().startsWith(string(R.string.res_not_enough_storage)))

        // 1 shl 20 blocks of 4 KiB is 4 GiB, enough again, so this time the download is what
        // fails.
        ShadowStatFs.registerStats(app.context.cacheDir, 1 shl 20, 1 shl 20, 1 shl 20)
        // GameServer answers every download with this status, checked after URL expiry.
        app.server.downloadFailure = 500
        assertFalse(app.install(statuses = statuses))
        assertTrue(statuses.last(), statuses.last().startsWith("Download failed: server answered 500"))

        // A download URL that stays refused ends the install too, after a few fresh ones.
        app.server.downloadFailure = 401
        // 401 is also the status GameServer gives an expired URL.
        assertFalse(app.install(statuses = statuses))
        assertTrue(statuses.last(), statuses.last().startsWith("Download failed: server answered 401"))
    }
}
