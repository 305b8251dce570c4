/*
 * Checks how PakStream reads pak files built by GameServer.pakFile, and how
 * PakAssetsController.getPak turns an animation name and a ball code into a pak path. It also
 * checks how RgbaAssetLoader reads a packaged RGBA asset. The pak helper writes the given bytes to
 * t.pak in the HD directory and opens that same name, so each stream test reads a file it has just
 * built. Streams are closed through use.
 */
package com.alrovo.minimalitos

import com.alrovo.minimalitos.controllers.PakAssetsController
import com.alrovo.minimalitos.controllers.ResourceManager
import com.alrovo.minimalitos.io.PakStream
import com.alrovo.minimalitos.io.RgbaAssetLoader
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class PakTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One 4×4 frame at 4 bytes a pixel is 64 bytes.
     */
    private val frameBytes = 4 * 4 * 4

    /**
     * The default is 5 frames of 4×4. Frame i is filled with (i shl 24) or 0xFF, written
     * big-endian, so each pixel's first byte is i and its last byte is 0xFF.
     */
    private fun pak(bytes: ByteArray = GameServer.pakFile(5, 4) { (it shl 24) or 0xFF }): PakStream {
        File(ResourceManager.hdDir(context), "t.pak").apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        return PakStream.openFromAssets(context, "t.pak")
    }

    /**
     * Reads need direct buffers; a heap buffer is refused further down.
     */
    private fun direct(bytes: Int) = ByteBuffer.allocateDirect(bytes)

    @Test
    fun `a frame is read whole from its table entry`() = pak().use { stream ->
        assertEquals(listOf(5, 4, 4), listOf(stream.frameCount, stream.width, stream.height))
        // The buffer has room for two frames, but only the 64 bytes of frame 3 are read. It comes
        // back ready to read from 0 to 64.
        val buf = stream.readFrameInto(3, direct(frameBytes * 2))
        assertEquals(0, buf.position())
        assertEquals(frameBytes, buf.limit())
        // These are the first bytes of the first and the last pixel of frame 3, both 3.
        assertEquals(3, buf.get(0).toInt())
        assertEquals(3, buf.get(frameBytes - 4).toInt())
    }

    @Test
    fun `bad magic, bad version and a missing pak are refused`() {
        // Two all-zero 4×4 frames; each case below damages its own copy.
        val bytes = GameServer.pakFile(2, 4) { 0 }
        assertTrue(assertThrows(IllegalArgumentException::class.java) {
            // Overwrites the first byte of the magic.
            pak(bytes.copyOf().also { it[0] = 'X'.code.toByte() })
        }.message!!.startsWith("Bad magic"))
        assertEquals("Bad version: 2", assertThrows(IllegalArgumentException::class.java) {
            // Byte 4 is the low byte of the little-endian version field, which pakFile writes as
            // 1.
            pak(bytes.copyOf().also { it[4] = 2 })
        }.message)
        assertThrows(IllegalArgumentException::class.java) { PakStream.openFromAssets(context, "none.pak") }
    }

    @Test
    fun `a truncated frame and unfit buffers fail the read`() {
        val bytes = GameServer.pakFile(2, 4) { 0 }
        // Cutting 10 bytes off the end leaves frame 1 with 54 of its 64 bytes, while frame 0 stays
        // whole.
        pak(bytes.copyOf(bytes.size - 10)).use { stream ->
            stream.readFrameInto(0, direct(frameBytes))
            assertEquals("Unexpected EOF in frame 1",
                assertThrows(RuntimeException::class.java) { stream.readFrameInto(1, direct(frameBytes)) }.message)
            // Three reads are each refused: into a heap buffer, into a buffer one byte short of a
            // frame, and of frame index 2 in a two-frame pak.
            assertThrows(IllegalArgumentException::class.java) { stream.readFrameInto(0, ByteBuffer.allocate(frameBytes)) }
            assertThrows(IllegalArgumentException::class.java) { stream.readFrameInto(0, direct(frameBytes - 1)) }
            assertThrows(IllegalArgumentException::class.java) { stream.readFrameInto(2, direct(frameBytes)) }
        }
    }

    @Test
    fun `getPak maps ball codes to paths`() {
        assertEquals("pause/pause_00.pak", PakAssetsController.getPak("pause", "00"))
        assertEquals("finish/finish_5.pak", PakAssetsController.getPak("FIN", "5"))
        assertEquals("anim_2/anim_2_12.pak", PakAssetsController.getPak("second_anim", "12"))
        // The draft list has no "_00" entry, so every code lands one further.
        assertEquals("draft/draft_0.pak", PakAssetsController.getPak("draft", "00"))
        assertEquals("draft/draft_6.pak", PakAssetsController.getPak("draft", "5"))
        // Going one further from 12 gives 13, and the test expects no path for it.
        assertNull(PakAssetsController.getPak("draft", "12"))
        // An unknown code gives the kind's _0 pak.
        assertEquals("anim_1/anim_1_0.pak", PakAssetsController.getPak("first_anim", "x"))
        // An unknown kind gives null.
        assertNull(PakAssetsController.getPak("other", "1"))
    }

    @Test
    fun `the fallback asset is read only at its exact size`() {
        val buf = RgbaAssetLoader.read(context, "fallback/top.rgba", 16, 16)!!
        // 16×16 pixels at 4 bytes each is 1024 bytes, the whole asset.
        assertEquals(16 * 16 * 4, buf.remaining())
        assertEquals(context.assets.open("fallback/top.rgba").use { it.readBytes() }.toList(),
            ByteArray(buf.remaining()).also { buf.get(it) }.toList())
        // Sizes whose byte count differs from the asset's give null: 8×8 is 256 bytes and 32×32 is
        // 4096.
        assertNull(RgbaAssetLoader.read(context, "fallback/top.rgba", 8, 8))
        assertNull(RgbaAssetLoader.read(context, "fallback/top.rgba", 32, 32))
        // The packaged asset is compressed, so it is copied, into the buffer given for reuse.
        val reuse = direct(4096)
        assertSame(reuse, RgbaAssetLoader.read(context, "fallback/top.rgba", 16, 16, reuse))
        assertThrows(IllegalArgumentException::class.java) {
            // 100 bytes cannot hold the 1024 needed.
            RgbaAssetLoader.read(context, "fallback/top.rgba", 16, 16, direct(100))
        }
    }
}
