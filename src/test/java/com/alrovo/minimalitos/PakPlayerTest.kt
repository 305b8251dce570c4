/*
 * Drives PakPlayer through its tick method on a made-up nanosecond clock, so the frame index, the
 * onNext trigger and the end of a cycle can be checked at exact times. Each test gets a fresh
 * player over a pak file that is written just before it is opened by the same name. The player
 * counts the two callbacks in nexts and ends. Each test calls start, optionally with an end frame,
 * before its first tick, and the times in the assertions count from tick(0).
 */
package com.alrovo.minimalitos

import com.alrovo.minimalitos.controllers.PakPlayer
import com.alrovo.minimalitos.controllers.ResourceManager
import com.alrovo.minimalitos.io.PakStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.GameServer

/** 40 frames at 10 fps: a frame every 100 ms, 4 s a cycle, the trigger at frame 5. */
@RunWith(RobolectricTestRunner::class)
class PakPlayerTest {
    /**
     * JUnit 4 makes a new instance for each test method, so the file is rewritten and the player
     * rebuilt for every test.
     */
    private val player = run {
        val context = RuntimeEnvironment.getApplication()
        File(ResourceManager.hdDir(context), "p.pak").apply { parentFile!!.mkdirs() }
            .writeBytes(GameServer.pakFile(40, 2) { 0 })
        PakPlayer("p", PakStream.openFromAssets(context, "p.pak"), contentFps = 10, nextTriggerFrame = 5)
    }
    private var nexts = 0
    private var ends = 0
    private val t0 = 1_000_000_000L

    /**
     * Turns milliseconds into nanoseconds past t0, so tick(550) passes 1_550_000_000.
     */
    private fun tick(ms: Long) = player.tick(t0 + ms * 1_000_000, onNext = { nexts++ }, onCycleEnd = { ends++ })

    @Test
    fun `onNext fires once a cycle, even past the trigger, and again after a restart`() {
        player.start()
        tick(0)
        tick(550)
        assertEquals(5, player.curIndex)
        tick(2000)
        tick(3000)
        assertEquals(1, nexts)
        // 4100 ms is past the 4000 ms cycle, so the cycle ends with the index held at the last
        // frame.
        tick(4100)
        assertEquals(listOf(1, 39), listOf(ends, player.curIndex))
        assertFalse(player.running)

        player.start()
        tick(5000)
        tick(6000)
        assertEquals(2, nexts)
    }

    @Test
    fun `a custom end frame ends the cycle there`() {
        player.start(endFrame = 12)
        tick(0)
        tick(1150)
        assertEquals(0, ends)
        tick(1250)
        assertEquals(listOf(1, 12), listOf(ends, player.curIndex))
    }

    @Test
    fun `the time backstop ends a cycle whose end frame is never crossed`() {
        player.start(endFrame = 0)
        tick(0)
        // Play begins at frame 0, so that frame is never crossed. At 3900 ms the player is on
        // frame 39, still inside the cycle, and the cycle only ends at 4000 ms.
        tick(3900)
        assertEquals(0, ends)
        tick(4000)
        assertEquals(listOf(1, 39), listOf(ends, player.curIndex))
    }

    @Test
    fun `pause and resume leave out the paused time`() {
        player.start()
        tick(0)
        tick(300)
        player.pause()
        assertFalse(tick(5000))
        player.resume()
        assertFalse(tick(10_000))
        tick(10_100)
        // The 300 ms before the pause plus the 100 ms from 10 000 to 10 100 give frame 4. Neither
        // the pause nor the time up to tick(10_000) counts.
        assertEquals(4, player.curIndex)
    }

    @Test
    fun `speed and content fps scale the frame time`() {
        player.speed = 2f
        player.start()
        tick(0)
        tick(100)
        assertEquals(2, player.curIndex)
        player.speed = 1f
        player.contentFps = 20
        tick(200)
        // Frame 6 means four more frames in these 100 ms.
        assertEquals(6, player.curIndex)
    }
}
