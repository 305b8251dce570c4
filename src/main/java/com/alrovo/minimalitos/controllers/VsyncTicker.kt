package com.alrovo.minimalitos.controllers

import android.view.Choreographer

/**
 * Calls onFrame from Choreographer frame callbacks, at most initialFps times a second, while it is
 * started; requestRender follows each frame on which onFrame reports a change. A vsync that comes
 * up to toleranceMs early still counts, so display jitter does not drop a frame.
 */
class VsyncTicker(
    private val choreographer: Choreographer,
    private val onFrame: (frameTimeNanos: Long) -> Boolean,
    private val requestRender: () -> Unit,
    initialFps: Int,
    toleranceMs: Int
) : Choreographer.FrameCallback {

    /**
     * At 60 fps the period is 16 666 666 ns. An fps outside 1..240 is clamped, so a zero never
     * divides.
     */
    private val periodNs = 1_000_000_000L / initialFps.coerceIn(1, 240)
    private val toleranceNs = toleranceMs * 1_000_000L
    private var started = false
    private var lastFrameNs = 0L

    fun start() {
        if (started) return
        started = true
        // Zero means no frame yet, so the first vsync after start always runs onFrame.
        lastFrameNs = 0L
        choreographer.postFrameCallback(this)
    }

    fun stop() {
        started = false
        // started is cleared as well, because a callback already dispatched still checks it and
        // stops there.
        choreographer.removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!started) return
        // Example: 30 fps on a 60 Hz display with a 2 ms tolerance. A vsync 33.2 ms after the last
        // one runs; one 16.7 ms after is skipped.
        if (lastFrameNs == 0L || frameTimeNanos - lastFrameNs >= periodNs - toleranceNs) {
            lastFrameNs = frameTimeNanos
            if (onFrame(frameTimeNanos)) requestRender()
        }
        // Re-posted every vsync while started, so a running animation never waits for a wake-up.
        choreographer.postFrameCallback(this)
    }
}
