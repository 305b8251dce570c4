/*
 * A transparent GLSurfaceView acts as its own renderer and draws a 2D scene: a fallback texture
 * first, then each sprite's current PAK frame on top. Public calls on the UI thread change sprites
 * through SpriteManager. A PAK load hops across three threads: an IO coroutine opens the stream
 * and reads frame 0, queueEvent builds the texture on the GL thread, and post swaps the results
 * into the sprite on the UI thread. The VsyncTicker is handed stepScene as its per-frame callback;
 * stepScene only advances players and marks frames dirty, and onDrawFrame later uploads and draws
 * them. Loads asked for before the GL surface exists are queued under this view's lock and
 * replayed in onSurfaceCreated.
 */
package com.alrovo.minimalitos.views

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.Choreographer
import com.alrovo.minimalitos.controllers.PakPlayer
import com.alrovo.minimalitos.controllers.SpriteManager
import com.alrovo.minimalitos.controllers.VsyncTicker
import com.alrovo.minimalitos.gl.FallbackTextureProvider
import com.alrovo.minimalitos.gl.FrameUploader
import com.alrovo.minimalitos.gl.ShaderProgram
import com.alrovo.minimalitos.gl.SpriteRenderPass
import com.alrovo.minimalitos.gl.Texture2D
import com.alrovo.minimalitos.io.PakStream
import com.alrovo.minimalitos.models.AnimationType
import com.alrovo.minimalitos.utils.AppScope
import com.alrovo.minimalitos.utils.StagingPool
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * GLSceneView: GLSurfaceView con renderer 2D TRANSPARENTE y ticker con Choreographer (vsync).
 * - Multi-sprite (controlado por SpriteManager + Sprite por id).
 * - Bring to front.
 * - Carga y reproducción PAK por sprite.
 */
class GLSceneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs), GLSurfaceView.Renderer {

    /**
     * Fired from stepScene when a sprite's player reports the end of its cycle, after the sprite
     * has been pinned to its last frame and marked not running.
     */
    interface AnimationCycleListener { fun onCycleEnd(id: String) }
    /**
     * Fired from stepScene whenever the player's tick invokes its onNext callback for that sprite.
     */
    interface AnimationNextListener { fun onNext(id: String) }

    companion object {
        // Shaders (premultiplicado: RGB*A)
        private const val FS = """
            precision mediump float;
            varying vec2 vTexCoord;
            uniform sampler2D uTexture;
            void main() {
                vec4 c = texture2D(uTexture, vTexCoord);
                gl_FragColor = vec4(c.rgb * c.a, c.a);
            }
        """

        /**
         * Positions go straight into clip space, so the quad coordinates that SpriteRenderPass
         * feeds to aPosition are already in normalized device coordinates.
         */
        private const val VS = """
            attribute vec2 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() { gl_Position = vec4(aPosition, 0.0, 1.0); vTexCoord = aTexCoord; }
        """
    }

    // Propagación runtime a todos los sprites existentes
    var speed: Float = 1f
        set(value) {
            // The field is stored before it is propagated, because players built by later loads
            // read speed when they are constructed.
            field = value
            spriteManager.applyGlobalSpeed(value)
        }
    /**
     * Besides being propagated, this is read by each load to derive timing; at 50 fps
     * framePeriodNs is 1e9/50 = 20,000,000 ns, and a 100-frame stream gets totalDurationNs 2e9.
     */
    var contentFps: Int = 50
        set(value) {
            field = value
            spriteManager.applyGlobalContentFps(value)
        }
    /**
     * Owns the sprite list, the pending-load queue and the pending-start marks that the loaders
     * and startSprite consult.
     */
    private val spriteManager = SpriteManager()

    // ========== GL ==========
    private var ticker: VsyncTicker
    private lateinit var spritePass: SpriteRenderPass
    private var shader: ShaderProgram? = null

    private var aPos = 0
    private var aUv = 0
    private var uSampler = 0

    /**
     * Read only once, when fallbackProvider is built in onSurfaceCreated.
     */
    private var fallbackPath: String = "fallback/top.rgba"

    // Set and read together with the pending-load queue under this view's lock.
    private var surfaceReady = false

    private lateinit var frameUploader: FrameUploader
    private lateinit var fallbackProvider: FallbackTextureProvider

    // =================== Configuración GL + ticker ===================
    init {
        setEGLContextClientVersion(2)
        // RGBA8888 with a 16-bit depth buffer and no stencil; the alpha channel is what lets the
        // translucent holder show the content behind the view.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.TRANSLUCENT)
        // Places the surface above the window so that transparent pixels reveal what lies beneath.
        setZOrderOnTop(true)
        setRenderer(this)
        // Asks to keep the EGL context, and with it the textures, across pause.
        preserveEGLContextOnPause = true
        // Idle by default; ensureTicker and startScene switch to continuous rendering only while
        // something animates.
        renderMode = RENDERMODE_WHEN_DIRTY

        // Construir el ticker vsync
        ticker = VsyncTicker(
            choreographer = Choreographer.getInstance(),
            onFrame = { frameTimeNanos -> stepScene(frameTimeNanos) },
            requestRender = { requestRender() },
            initialFps = 50,
            2
        )
    }

    // ================= API pública =================

    fun upsertSprite(s: Sprite) {
        // In RENDERMODE_WHEN_DIRTY nothing redraws unless asked, so any visible change requests a
        // frame.
        spriteManager.upsert(s); requestRender()
    }

    fun setSpriteType(id: String, type: AnimationType) {
        spriteManager.setType(id, type)
    }

    /**
     * Returns null when no sprite has this id.
     */
    fun getSpriteType(id: String): AnimationType? = spriteManager.get(id)?.type

    fun setSpriteNextTriggerFrame(id: String, frame: Int) {
        spriteManager.setNextTriggerFrame(id, frame)
    }

    fun setListeners(id: String, cycleListener: AnimationCycleListener?, nextListener: AnimationNextListener?) {
        spriteManager.setListeners(id, cycleListener, nextListener)
    }

    // ======== Carga PAK: REPLACE (carga primero, sustituye al final) ========
    fun replaceStreamPakLoadFirst(id: String, assetPath: String, onReady: () -> Unit = {}) {
        // Checking surfaceReady under the same lock that onSurfaceCreated holds while setting it
        // and draining the queue means a load is either queued before the drain or sees the
        // surface ready. The replay calls setStreamFromPak without this onReady.
        synchronized(this) {
            if (!surfaceReady) {
                // Difiere hasta que el GL context exista
                spriteManager.addPendingLoad(id, assetPath)
                return
            }
        }
        // Play state and position are captured on the calling thread, so the new player resumes at
        // savedPos and restarts only if the old one was playing and not paused.
        val s = spriteManager.ensure(id)
        val wasRunning = s.running && !s.paused
        val savedPos = s.nextTriggerFrame
        val oldTex = s.streamTex
        val oldBuf = s.staging
        val oldPlayer = s.player

        // The old texture, buffer and player stay attached until the final post, so the sprite
        // keeps drawing its previous content until the replacement is complete.
        AppScope.launch(Dispatchers.IO) {
            val stream = PakStream.openFromAssets(context, assetPath)
            val bytes = stream.width * stream.height * 4
            val newBuf = StagingPool.acquire(bytes)
            // A failed read of frame 0 is swallowed; the pooled buffer is uploaded with whatever
            // it holds.
            runCatching { stream.readFrameInto(0, newBuf) }
            val newPlayer = PakPlayer(s.id, stream, contentFps, speed, savedPos)
            if (wasRunning) newPlayer.start(true)

            queueEvent {
                fallbackProvider.ensure(stream.width, stream.height)
                // Unlike setStreamFromPak, a fresh texture is always created at the new stream's
                // size.
                val tex = Texture2D.create(stream.width, stream.height)
                tex.bind(); tex.uploadRGBA(newBuf); tex.unbind()

                post {
                    s.staging = newBuf
                    s.streamTex = tex
                    s.player = newPlayer
                    s.curIndex = 0
                    // Cleared because the texture already holds frame 0 from the upload above.
                    s.frameDirty = false
                    s.elapsedNs = 0L
                    s.lastTimeNs = 0L
                    s.framePeriodNs = (1_000_000_000L / contentFps.coerceIn(1, 240))
                    s.totalDurationNs = ((stream.frameCount.toDouble() / contentFps.toDouble()) * 1e9).toLong()
                    if (wasRunning) {
                        s.running = true
                        s.paused = false
                        ensureTicker()
                    } else {
                        s.running = false
                    }
                    requestRender()
                    onReady()

                    // A startSprite call that arrived during the load was only marked pending; it
                    // is honoured here, from the beginning.
                    if (spriteManager.consumePendingStart(id)) {
                        startSprite(id, fromBeginning = true)
                    }
                    // liberar viejos
                    runCatching { oldPlayer?.stream?.close() }
                    // The old resources are released only after the swap. The texture is deleted
                    // through queueEvent because GL objects must be freed on the context's thread,
                    // and the buffer goes back to StagingPool.
                    oldPlayer?.stop(false)
                    oldTex?.let { t -> queueEvent { t.delete() } }
                    oldBuf?.let { StagingPool.release(it) }
                }
            }
        }
    }

    // ======== Carga PAK: UNLOAD primero, luego carga ========
    fun replaceStreamPakUnloadFirst(id: String, assetPath: String, onReady: () -> Unit = {}) {
        // Unloading first means the sprite has no stream, and draws nothing but the fallback,
        // until the new load finishes.
        unloadSprite(id)
        // reutiliza el set con “unload primero”
        setStreamFromPak(id, assetPath, onReady)
    }

    // ======== Carga PAK sin reemplazo: crear/actualizar sprite con textura nueva ========
    fun setStreamFromPak(id: String, assetPath: String, onReady: () -> Unit = {}) {
        // Deferred exactly as in replaceStreamPakLoadFirst.
        synchronized(this) {
            if (!surfaceReady) {
                // Difiere hasta que el GL context exista
                spriteManager.addPendingLoad(id, assetPath)
                return
            }
        }

        AppScope.launch(Dispatchers.IO) {
            val stream = PakStream.openFromAssets(context, assetPath)
            val bytes = stream.width * stream.height * 4
            val initBuf = StagingPool.acquire(bytes)
            val s = spriteManager.ensure(id)
            // The player starts from the sprite's current nextTriggerFrame.
            val player = PakPlayer(s.id, stream, contentFps, speed, s.nextTriggerFrame)

            queueEvent {
                // Asegura textura fallback y textura stream con las medidas nuevas
                fallbackProvider.ensure(stream.width, stream.height)
                // An existing stream texture is kept; a new one is created only when the sprite
                // has none.
                if (s.streamTex == null) {
                    s.streamTex = Texture2D.create(stream.width, stream.height)
                }
                // Sprite fields are swapped on the UI thread; frame 0 is not uploaded here.
                post {
                    val oldBuf = s.staging
                    val oldPlayer = s.player
                    s.staging = initBuf
                    s.curIndex = 0
                    s.elapsedNs = 0L
                    s.lastTimeNs = 0L
                    s.framePeriodNs = (1_000_000_000L / contentFps.coerceIn(1, 240))
                    s.totalDurationNs = ((stream.frameCount.toDouble() / contentFps.toDouble()) * 1e9).toLong()
                    s.player = player
                    // Marked dirty so that the next onDrawFrame passes the new staging buffer
                    // through frameUploader.uploadIfDirty.
                    s.frameDirty = true
                    requestRender()
                    onReady()

                    if (spriteManager.consumePendingStart(id)) {
                        startSprite(id, fromBeginning = true)
                    }
                    // A player and buffer that the sprite had before are released, as in
                    // replaceStreamPakLoadFirst.
                    runCatching { oldPlayer?.stream?.close() }
                    oldPlayer?.stop(false)
                    oldBuf?.let { StagingPool.release(it) }
                }
            }
        }
    }

    // =================== Gestión de sprites ===================

    fun unloadSprite(id: String) {
        // SpriteManager hands back the sprite's texture and buffer; the texture is deleted on the
        // GL thread and the buffer is returned to the pool.
        spriteManager.unload(id) { tex, staging ->
            queueEvent { tex.delete() }
            staging?.let { StagingPool.release(it) }
        }
        requestRender()
    }

    fun startSprite(id: String, fromBeginning: Boolean = true, endFrame: Int? = null) {
        // A sprite that its load has not yet created is marked pending too.
        val s = spriteManager.get(id) ?: return spriteManager.markPendingStart(id)
        // Without a stream, or with zero frames, starting is postponed until the PAK load
        // completes.
        if (s.player?.stream == null || (s.player?.stream?.frameCount ?: 0) <= 0) {
            // Marca PENDING; se arranca cuando termine la carga del PAK.
            spriteManager.markPendingStart(id)
            return
        }
        s.running = true; s.paused = false
        // endFrame is forwarded to the player unchanged.
        s.player?.start(fromBeginning, endFrame)
        // Restarting needs the first frame re-uploaded even if curIndex did not change.
        if (fromBeginning) s.frameDirty = true
        ensureTicker() // despierta al ticker Choreographer
    }

    fun bringSpriteToFront(id: String) {
        // Redraws so that the new order shows even in when-dirty mode.
        spriteManager.bringToFront(id); requestRender()
    }

    // =================== Scene control ===================
    private fun ensureTicker() {
        // Despierta el ticker Choreographer y cambia a RENDERMODE_CONTINUOUSLY
        renderMode = RENDERMODE_CONTINUOUSLY
        // Same effect as startScene; called from startSprite and the loaders.
        ticker.start()
    }

    fun startScene() {
        // Asegura que el render arranque continuo y el ticker esté vivo
        renderMode = RENDERMODE_CONTINUOUSLY
        ticker.start()
    }

    /**
     * Stops advancing playback and returns to on-demand redraws; sprite state is left as is.
     */
    fun stopScene() {
        // Apaga ambos
        ticker.stop()
        renderMode = RENDERMODE_WHEN_DIRTY
    }


    // =================== Renderer ===================
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Runs on the GL thread each time a context is created, so the shader, locations and GL
        // helpers are rebuilt here.
        shader = ShaderProgram.fromSources(VS, FS).also { it.use() }
        aPos = shader!!.attrib("aPosition")
        aUv = shader!!.attrib("aTexCoord")
        uSampler = shader!!.uniform("uTexture")

        // Without depth testing, overlap is decided by draw order alone: the fallback first, then
        // sprites in snapshot order.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        // The shader already premultiplies RGB by alpha, so the source factor is one.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // These helpers hold GL objects, so they can only be created once a context exists.
        frameUploader = FrameUploader()
        spritePass = SpriteRenderPass(shader!!, aPos, aUv, uSampler)
        spritePass.init()
        // The provider gets hooks onto the GL thread and the UI thread for its own loading.
        fallbackProvider = FallbackTextureProvider(
            context = context,
            path = fallbackPath,
            queueEvent = { r -> queueEvent { r() } },
            postToUi = { r -> post { r() } }
        )
        // Marca listo y procesa cargas pendientes
        synchronized(this) {
            // The queue is drained inside the lock, but the replayed loads run outside it, each
            // through setStreamFromPak.
            surfaceReady = true
            spriteManager.drainPendingLoads()
        }.forEach { load ->
            setStreamFromPak(load.id, load.assetPath)
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The viewport covers the whole surface.
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        spritePass.begin()
        // Dibuja fallback si ya existe
        fallbackProvider.texture?.let { spritePass.drawTextureFull(it) }
        // Dibuja los streams si ya están listos para no petar
        spriteManager.snapshot().forEach { s ->
            if (s.player?.stream != null) {
                // Texture uploads happen only here, on the GL thread, and only for frames that
                // stepScene marked dirty.
                frameUploader.uploadIfDirty(s)
                if (s.streamTex != null) spritePass.drawSprite(s)
            }
        }
        spritePass.end()
    }

    // =================== Ticker + Simulation ===================
    // Avanza los players y marca dirty por frame. NO sube textura aquí.
    // Devuelve true si algún sprite avanzó en este tick.
    private fun stepScene(sceneNowNs: Long): Boolean {
        // Set when any sprite's player ticked; the ticker receives this result.
        var active = false

        spriteManager.snapshot().forEach { s ->
            val player = s.player ?: return@forEach
            val stream = player.stream ?: return@forEach

            // Stopped and paused sprites are skipped, and so are streams of one frame or fewer,
            // which have nothing to advance.
            if (!s.running || s.paused || stream.frameCount <= 1) return@forEach
            val tick = player.tick(
                sceneNowNs,
                onNext = { s.nextListener?.onNext(s.id) },
                onCycleEnd = {
                    s.curIndex = stream.frameCount - 1
                    s.frameDirty = true
                    s.running = false
                    s.cycleListener?.onCycleEnd(s.id)
                }
            )

            // The frame index is copied, and the frame marked for upload, only when the player
            // actually moved to another frame.
            if (tick && s.curIndex != player.curIndex) {
                s.curIndex = player.curIndex
                s.frameDirty = true
            }
            active = active || tick
        }
        return active

    }

    /**
     * Shared by every thread involved: loaders write the internal fields on the UI thread,
     * stepScene updates curIndex, frameDirty and running, and onDrawFrame reads them on the GL
     * thread. The default framePeriodNs of 1e9/50 holds until a load recomputes it from
     * contentFps.
     */
    data class Sprite(
        val id: String,
        var x: Float = 0f, var y: Float = 0f,
        var w: Float = 1f, var h: Float = 1f,
        var nextTriggerFrame: Int = 24,
        var type: AnimationType = AnimationType.DRAFT,
        var cycleListener: AnimationCycleListener? = null,
        var nextListener: AnimationNextListener? = null,

        // Streaming por índice
        internal var player: PakPlayer? = null,

        internal var streamTex: Texture2D? = null,     // textura “front” (la que se muestra)
        internal var staging: ByteBuffer? = null,      // buffer grande reutilizado

        // control de subida perezosa
        internal var frameDirty: Boolean = true,
        internal var curIndex: Int = 0,

        // timing / animación
        internal var lastTimeNs: Long = 0L,
        internal var elapsedNs: Long = 0L,
        internal var framePeriodNs: Long = 1_000_000_000L / 50,        // se inicializa desde contentFps
        internal var totalDurationNs: Long = 0L,                       // frameCount / contentFps

        // estado/pause/stop
        internal var running: Boolean = false,
        internal var paused: Boolean = false,

        // banderas de lectura/datos
        @JvmField internal val isReading: AtomicBoolean = AtomicBoolean(false),
        @JvmField internal val dataReady: AtomicBoolean = AtomicBoolean(false)
    )
}
