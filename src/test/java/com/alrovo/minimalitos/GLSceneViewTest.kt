/*
 * Drives a GLSceneView frame by frame, with the Choreographer paused and the main looper advanced
 * by hand. The content is two pak files written into the HD resource directory. Sprite "a" has its
 * next trigger at frame 10, and the listener records the player's index at each callback, so the
 * tests compare both callback order and frame numbers. play() is the loop every test uses: it
 * advances the clock, draws, and checks that an uploaded staging buffer holds the frame the player
 * is on.
 */
package com.alrovo.minimalitos

import android.app.Activity
import android.os.Looper
import com.alrovo.minimalitos.controllers.ResourceManager
import com.alrovo.minimalitos.gl.FallbackTextureProvider
import com.alrovo.minimalitos.views.GLSceneView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowChoreographer
import stubs.Device
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class GLSceneViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val context = activity
    private val scene = GLSceneView(activity).also { activity.setContentView(it) }
    private val events = mutableListOf<String>()
    private val listener = object : GLSceneView.AnimationNextListener, GLSceneView.AnimationCycleListener {
        override fun onNext(id: String) { events += "next ${sprite().player!!.curIndex}" }
        override fun onCycleEnd(id: String) { events += "end ${sprite().player!!.curIndex}" }
    }

    init {
        // Paused, so frame callbacks run only when the test advances the looper.
        ShadowChoreographer.setPaused(true)
        // Each frame's first byte is its index, so a drawn frame tells which one it is.
        writePak("a.pak", 40, 16)
        // b.pak differs from a.pak in both frame count (30 against 40) and frame size (8 against
        // 16), so a swap shows in either value.
        writePak("b.pak", 30, 8)
        scene.upsertSprite(GLSceneView.Sprite(id = "a", nextTriggerFrame = 10))
        scene.setListeners("a", cycleListener = listener, nextListener = listener)
    }

    private fun writePak(path: String, frames: Int, size: Int) =
        File(ResourceManager.hdDir(context), path).apply { parentFile!!.mkdirs() }
            .writeBytes(GameServer.pakFile(frames, size) { (it shl 24) or 0xFF })

    private fun sprite() = Device.sprites(scene).single()

    /**
     * Draws a frame every 20 ms of clock (one frame of the 50 fps content) until done(), checking
     * that each drawn frame is the one the player is on.
     */
    private fun play(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Device.drawFrame(scene)
            val s = sprite()
            // Checked only after the upload has cleared frameDirty, since a dirty staging buffer
            // can still hold the previous frame.
            if (s.staging != null && !s.frameDirty) assertEquals(s.curIndex, s.staging!!.get(0).toInt())
        }
    }

    @Test
    fun `a loaded sprite plays over the fallback, with onNext at its trigger frame and onCycleEnd at its end frame`() {
        scene.setStreamFromPak("a", "a.pak")
        scene.startSprite("a")
        play("the cycle's end") { "end 39" in events }
        assertEquals(listOf("next 10", "end 39"), events)
        // The provider is private, so it is read by reflection. Its texture width of 16 matches
        // the a.pak frame size.
        val fallback = GLSceneView::class.java.getDeclaredField("fallbackProvider").apply { isAccessible = true }
            .get(scene) as FallbackTextureProvider
        assertEquals(16, fallback.texture!!.width)

        events.clear()
        // endFrame cuts the cycle short: onCycleEnd now reports index 25, while onNext still fires
        // at 10.
        scene.startSprite("a", endFrame = 25)
        play("the cut cycle's end") { events.isNotEmpty() && events.last().startsWith("end") }
        assertEquals(listOf("next 10", "end 25"), events)
    }

    @Test
    fun `load-first keeps the old stream until the new one is in, unload-first drops it at once`() {
        scene.setStreamFromPak("a", "a.pak")
        play("the first load") { sprite().player != null }
        val old = sprite().player

        scene.replaceStreamPakLoadFirst("a", "b.pak")
        assertSame(old, sprite().player)
        play("the replacement") { sprite().player !== old }
        // A frame count of 30 identifies b.pak.
        assertEquals(30, sprite().player!!.stream.frameCount)

        val loadedTex = sprite().streamTex
        scene.replaceStreamPakUnloadFirst("a", "a.pak")
        // Unload-first drops the player and the texture at once, so the sprite has nothing from
        // its stream until the reload lands.
        assertNull(sprite().player)
        assertNotSame(loadedTex, sprite().streamTex)
        play("the reload") { sprite().player != null }

        // A stream of another size reuses the texture, which the upload re-allocates at the new size.
        val tex = sprite().streamTex
        scene.setStreamFromPak("a", "b.pak")
        play("the 8x8 stream") { sprite().player!!.stream.width == 8 && !sprite().frameDirty }
        assertSame(tex, sprite().streamTex)
        assertEquals(8, tex!!.width)
        assertNotSame(old, sprite().player)
    }
}
