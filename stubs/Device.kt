/*
 * Stand-in for the Android TV device's part, under Robolectric: points the app's server settings
 * at the stand-in servers (GameServer), gives the device storage and OpenGL ES 2.0, moves the
 * clock and main looper on with real time, and plays the GL renderer host, which calls the
 * scene's onSurfaceCreated once and onDrawFrame as frames go. Used by the start command
 * (StartApp) and the tests, which may run the clock faster than real time.
 */
package stubs

import android.app.ActivityManager
import android.content.pm.ConfigurationInfo
import android.os.Looper
import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.controllers.SpriteManager
import com.alrovo.minimalitos.views.GLSceneView
import java.net.URI
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs

object Device {

    fun prepare(server: GameServer, glEsVersion: Int = 0x20000) {
        Configuration.VERSION_CONTROLLER_URL = server.url
        Configuration.CURRENT_DATA_URL = server.url + URI(Configuration.CURRENT_DATA_URL).path
        Configuration.SIGN_IN_URL = server.url + URI(Configuration.SIGN_IN_URL).path
        val app = RuntimeEnvironment.getApplication()
        // 4 GiB free wherever the app writes.
        listOf(app.cacheDir, app.filesDir).forEach { ShadowStatFs.registerStats(it, 1 shl 20, 1 shl 20, 1 shl 20) }
        // Frames come only as the clock moves, one per step.
        ShadowChoreographer.setPaused(true)
        clockNanos = 0L
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = glEsVersion })
    }

    private var clockNanos = 0L

    /**
     * Lets ms of real time pass: sleeps, then moves the clock and the main looper on by the real
     * time since the last step (at most a quarter second, so a pause between runs is no jump).
     */
    fun step(ms: Long = 10, speed: Int = 1) {
        Thread.sleep(ms)
        val now = System.nanoTime()
        val elapsedMs = if (clockNanos == 0L) ms else ((now - clockNanos) / 1_000_000).coerceIn(ms, 250)
        clockNanos = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs * speed))
    }

    /** Steps (the clock running speed times real time) until done() holds; fails after timeoutMs. */
    fun waitFor(timeoutMs: Long = 20_000, what: String = "the condition", speed: Int = 1, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            step(speed = speed)
        }
    }

    /** The scene's sprites, back to front. */
    fun sprites(scene: GLSceneView): List<GLSceneView.Sprite> =
        (GLSceneView::class.java.getDeclaredField("spriteManager").apply { isAccessible = true }
            .get(scene) as SpriteManager).snapshot()

    /** The stand-in pak that a sprite's last uploaded frame came from, told by its colour. */
    fun pakOf(sprite: GLSceneView.Sprite): String? =
        sprite.staging?.let { GameServer.pakOfColour(it.duplicate().order(ByteOrder.BIG_ENDIAN).getInt(0)) }

    /** The renderer host: a surface for the scene once, then a frame each call. */
    private val surfaces = java.util.WeakHashMap<GLSceneView, Boolean>()

    fun drawFrame(scene: GLSceneView) {
        if (surfaces.put(scene, true) == null) {
            scene.onSurfaceCreated(null, null)
            scene.onSurfaceChanged(null, scene.width, scene.height)
        }
        scene.onDrawFrame(null)
    }
}
