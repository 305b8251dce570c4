/*
 * Runs GL-facing code against the RecordingGLES20 shadow. Its compiles and links flags decide
 * whether shader compile and program link succeed. Its deleted list records each freed object as a
 * string starting with the object's kind. reset() restores success and clears the record before
 * every test. The tests cover failure messages and cleanup, repeated delete, the scene's blend
 * factors, and SpriteManager's ordering, replacement and unload bookkeeping.
 */
package com.alrovo.minimalitos

import android.opengl.GLES20
import com.alrovo.minimalitos.controllers.SpriteManager
import com.alrovo.minimalitos.gl.ShaderProgram
import com.alrovo.minimalitos.gl.Texture2D
import com.alrovo.minimalitos.views.GLSceneView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGLES20::class])
class GlTest {
    @Before
    fun reset() {
        RecordingGLES20.compiles = true
        RecordingGLES20.links = true
        RecordingGLES20.deleted.clear()
    }

    @Test
    fun `compile and link failures throw with the driver's log and free what failed`() {
        RecordingGLES20.compiles = false
        val compile = assertThrows(RuntimeException::class.java) { ShaderProgram.fromSources("v", "f") }
        assertEquals("Shader compile error:\nbad shader", compile.message)
        // One shader deletion: the shader that failed to compile is freed before the throw.
        assertEquals(1, RecordingGLES20.deleted.count { it.startsWith("shader") })

        RecordingGLES20.compiles = true
        RecordingGLES20.links = false
        val link = assertThrows(RuntimeException::class.java) { ShaderProgram.fromSources("v", "f") }
        assertEquals("Program link error:\nbad link", link.message)
        // A link failure frees the program itself; shader deletions are not counted here.
        assertEquals(1, RecordingGLES20.deleted.count { it.startsWith("program") })
    }

    @Test
    fun `a program and a texture are deleted once and unusable after`() {
        val program = ShaderProgram.fromSources("v", "f")
        program.delete()
        // The second delete must do nothing, so the list holds two shaders and one program only.
        program.delete()
        assertEquals(listOf("shader", "shader", "program"), RecordingGLES20.deleted.map { it.substringBefore(' ') })
        assertThrows(IllegalStateException::class.java) { program.use() }

        RecordingGLES20.deleted.clear()
        val texture = Texture2D.create(4, 4)
        texture.delete()
        texture.delete()
        // Texture entries carry the GL id, so this id must appear exactly once.
        assertEquals(listOf("texture ${texture.id}"), RecordingGLES20.deleted)
        assertThrows(IllegalStateException::class.java) { texture.bind() }
    }

    @Test
    fun `the scene blends its premultiplied sprites with a source factor of one`() {
        // Null GL10 and config are enough here; onSurfaceCreated sets the blend function that the
        // shadow records.
        GLSceneView(RuntimeEnvironment.getApplication()).onSurfaceCreated(null, null)
        // The source factor is ONE because sprite colour is already multiplied by alpha, as the
        // test's name states.
        assertArrayEquals(intArrayOf(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA), RecordingGLES20.blend)
    }

    @Test
    fun `sprites keep their slot when replaced and move to the front on request`() {
        val sprites = SpriteManager()
        listOf("a", "b", "c").forEach { sprites.upsert(GLSceneView.Sprite(id = it)) }
        sprites.bringToFront("a")
        // An unknown id is ignored rather than added.
        sprites.bringToFront("unknown")
        // Replacing b keeps its first slot but takes the new sprite's fields, as nextTriggerFrame
        // 5 shows.
        sprites.upsert(GLSceneView.Sprite(id = "b", nextTriggerFrame = 5))
        // ensure adds a missing id at the end.
        sprites.ensure("d")
        assertEquals(listOf("b", "c", "a", "d"), sprites.snapshot().map { it.id })
        assertEquals(5, sprites.get("b")!!.nextTriggerFrame)
    }

    @Test
    fun `unloading a sprite frees its texture and drops its pending loads and start`() {
        val sprites = SpriteManager()
        val texture = Texture2D.create(4, 4)
        sprites.upsert(GLSceneView.Sprite(id = "a", streamTex = texture))
        sprites.addPendingLoad("a", "1.pak")
        sprites.addPendingLoad("b", "2.pak")
        sprites.addPendingLoad("a", "3.pak")
        sprites.markPendingStart("a")
        sprites.markPendingStart("b")
        val freed = mutableListOf<Texture2D>()
        // The callback receives each freed texture; its second argument is not used here.
        sprites.unload("a") { tex, _ -> freed += tex }

        assertEquals(listOf(texture), freed)
        assertNull(sprites.get("a")!!.streamTex)
        // Both of a's pending loads are gone; b's remains, and draining empties the queue.
        assertEquals(listOf(SpriteManager.PendingLoad("b", "2.pak")), sprites.drainPendingLoads())
        assertFalse(sprites.hasPendingLoads())
        assertFalse(sprites.consumePendingStart("a"))
        assertTrue(sprites.consumePendingStart("b"))
        // consumePendingStart returns true once per mark, then false.
        assertFalse(sprites.consumePendingStart("b"))
    }
}
