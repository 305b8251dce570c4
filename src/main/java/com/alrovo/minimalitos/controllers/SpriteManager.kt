package com.alrovo.minimalitos.controllers

import com.alrovo.minimalitos.gl.Texture2D
import com.alrovo.minimalitos.models.AnimationType
import com.alrovo.minimalitos.views.GLSceneView
import java.nio.ByteBuffer
import java.util.ArrayDeque

/**
 * A manager for the scene's sprites and their associated state.
 * This class centralizes access to the scene's collections, guarding
 * its operations with a single lock. It handles the logic for
 * managing sprites, their lifecycles, their playback state, and any pending
 * operations like stream loading.
 */
class SpriteManager {

    // A single lock for all state managed by this class.
    private val lock = Any()

    // The primary collection of sprites.
    private val sprites = mutableListOf<GLSceneView.Sprite>()

    // Queue of stream loads waiting to be processed.
    private val pendingLoads = ArrayDeque<PendingLoad>()
    // Set of sprite IDs that have been marked to start later.
    private val pendingStarts = mutableSetOf<String>()

    data class PendingLoad(val id: String, val assetPath: String)

    // =================================================================================================================
    // Public API - Locked wrappers around sprite operations.
    // =================================================================================================================

    fun get(id: String): GLSceneView.Sprite? = synchronized(lock) { sprites.firstOrNull { it.id == id } }

    /**
     * Returns the existing sprite or appends a bare one with default settings; the lookup and
     * insert share one lock, so two callers cannot add duplicates for one id.
     */
    fun ensure(id: String): GLSceneView.Sprite = synchronized(lock) {
        sprites.firstOrNull { it.id == id } ?: GLSceneView.Sprite(id = id).also { sprites.add(it) }
    }

    fun upsert(s: GLSceneView.Sprite): Unit = synchronized(lock) {
        val idx = sprites.indexOfFirst { it.id == s.id }
        // A replaced sprite keeps its old list slot and so its draw position; a new one goes last,
        // in front.
        if (idx >= 0) sprites[idx] = s else sprites.add(s)
    }

    fun snapshot(): List<GLSceneView.Sprite> = synchronized(lock) { sprites.toList() }

    fun bringToFront(id: String) = synchronized(lock) {
        val idx = sprites.indexOfFirst { it.id == id }
        // Moving the sprite to the list end makes it the front one, which implies later entries
        // draw over earlier ones; an unknown id is ignored.
        if (idx >= 0) sprites.add(sprites.removeAt(idx))
    }

    // Mutators for sprite state

    fun setType(id: String, type: AnimationType) = synchronized(lock) {
        val sprite = sprites.firstOrNull { it.id == id }
        sprite?.type = type
    }

    fun setNextTriggerFrame(id: String, frame: Int) = synchronized(lock) {
        val sprite = sprites.firstOrNull { it.id == id }
        sprite?.nextTriggerFrame = frame
        // The player keeps its own copy of the trigger frame; without this line a running player
        // would keep the old value until it is rebuilt.
        sprite?.player?.nextTriggerFrame = frame // Keep player in sync
    }

    fun setListeners(id: String, cycle: GLSceneView.AnimationCycleListener?, next: GLSceneView.AnimationNextListener?) = synchronized(lock) {
        val sprite = sprites.firstOrNull { it.id == id }
        sprite?.cycleListener = cycle
        sprite?.nextListener = next
    }

    /**
     * Unloads resources associated with a sprite.
     *
     * @param id The sprite's ID.
     * @param onDeleteTexture A lambda called to delete the sprite's texture, if it had one.
     */
    fun unload(id: String, onDeleteTexture: (Texture2D, ByteBuffer?) -> Unit) {
        val textureToDelete: Texture2D?
        val stagingToRelease: ByteBuffer?

        synchronized(lock) {
            val s = sprites.firstOrNull { it.id == id } ?: return
            // Stop the player first
            s.running = false
            s.paused = false
            s.player?.stream?.close()

            textureToDelete = s.streamTex
            stagingToRelease = s.staging

            // Clear fields on the sprite object
            s.streamTex = null
            s.staging = null
            s.player = null

            // Drops any queued start and load for this id, so a load queued before the unload
            // cannot bring the sprite back.
            pendingStarts.remove(id)
            pendingLoads.removeAll { it.id == id }
        }

        // Texture deletion happens outside the critical section.
        textureToDelete?.let { onDeleteTexture(it, stagingToRelease) }
    }


    // =================================================================================================================
    // Pending Operations Management
    // =================================================================================================================

    fun addPendingLoad(id: String, assetPath: String) = synchronized(lock) {
        pendingLoads.addLast(PendingLoad(id, assetPath))
    }

    fun drainPendingLoads(): List<PendingLoad> {
        synchronized(lock) {
            // Empties the whole queue in one locked step and returns loads in the order they were
            // added; an empty queue gives a shared empty list.
            if (pendingLoads.isEmpty()) return emptyList()
            val out = ArrayList<PendingLoad>(pendingLoads.size)
            while (pendingLoads.isNotEmpty()) {
                out.add(pendingLoads.removeFirst())
            }
            return out
        }
    }

    fun markPendingStart(id: String): Unit = synchronized(lock) { pendingStarts.add(id) }

    /**
     * Returns true only on the first call after markPendingStart, so each mark starts the sprite
     * once.
     */
    fun consumePendingStart(id: String): Boolean = synchronized(lock) { pendingStarts.remove(id) }

    fun hasPendingStarts(): Boolean = synchronized(lock) { pendingStarts.isNotEmpty() }

    fun hasPendingLoads(): Boolean = synchronized(lock) { pendingLoads.isNotEmpty() }

    fun applyGlobalSpeed(speed: Float) = synchronized(lock) {
        // Sprites with no player are skipped and do not get this speed later.
        sprites.forEach { it.player?.speed = speed }
    }

    fun applyGlobalContentFps(fps: Int) = synchronized(lock) {
        sprites.forEach { it.player?.contentFps = fps }
    }
}
