package com.alrovo.minimalitos.controllers

import com.alrovo.minimalitos.io.PakStream

/**
 * Player de .pak con:
 * - tasa de contenido (contentFps)
 * - start/stop/pause/resume
 * - velocidad de reproducción (speed)
 * - END: manual con técnica de frame de trigger (evita perder el último)
 * - Override de frame final temporal por ciclo
 */
class PakPlayer(
    val id: String,
    val stream: PakStream,
    contentFps: Int,
    speed: Float = 1f,
    nextTriggerFrame: Int = 25
) {
    // --- Estados públicos ---
    var running = false; private set
    var paused = false; private set

    // --- Tiempo/posición ---
    private var framePeriodNs = 1_000_000_000L / contentFps.coerceIn(1, 240)
    private var elapsedNs = 0L   // tiempo dentro de la animación actual (0..totalDurationNs)
    private var lastTimeNs = 0L

    // --- Índice de frame expuesto al renderer ---
    var curIndex = 0; private set

    // --- Velocidad ---
    var speed: Float = speed
        set(value) { field = value.coerceAtLeast(0.05f) }

    // --- Próximo evento (independiente del END) ---
    private var triggerTimeNs = 0L
    private var nextTriggeredThisCycle = false

    companion object {
        private const val ONE_SEC_NS = 1_000_000_000L
    }

    // --- Override temporal del frame final por ciclo (no toca nextTriggerFrame ni nada más) ---
    /** Si no es null, el ciclo termina al llegar a este frame. */
    private var customEndFrame: Int? = null

    /** Duración total del ciclo en ns (ajustada a contentFps). */
    private var totalDurationNs =
        ((stream.frameCount.toDouble() / contentFps.coerceIn(1, 240)) * ONE_SEC_NS).toLong()

    /** Propiedades “en vivo”: al cambiar, recalculamos y reanclamos el trigger. */
    var contentFps = contentFps
        set(value) {
            field = value.coerceIn(1, 240)
            framePeriodNs = ONE_SEC_NS / field
            totalDurationNs = ((stream.frameCount.toDouble() / field) * ONE_SEC_NS).toLong()
            // Changing fps changes the period and duration, so the trigger time is recomputed,
            // e.g. frame 25 at 25 fps sits at 1 s.
            triggerTimeNs = normalize(nextTriggerFrame * framePeriodNs, totalDurationNs)
        }

    var nextTriggerFrame = nextTriggerFrame
        set(value) {
            // Kept within the existing frames so the trigger time always falls inside the cycle.
            field = value.coerceIn(0, (stream.frameCount - 1).coerceAtLeast(0))
            triggerTimeNs = normalize(field * framePeriodNs, totalDurationNs)
        }

    init {
        // Reanclar trigger con los valores iniciales; the setter keeps it within the frames.
        this.nextTriggerFrame = nextTriggerFrame
    }

    /**
     * Inicia la reproducción.
     * @param fromBeginning si es true, arranca desde el frame 0 y resetea estados de ciclo.
     * @param endFrame si no es null, este ciclo termina al llegar a ese frame.
     */
    fun start(fromBeginning: Boolean = true, endFrame: Int? = null) {
        running = true
        paused = false
        // Clearing lastTimeNs makes the next tick re-anchor instead of counting the idle gap.
        lastTimeNs = 0L
        customEndFrame = endFrame?.coerceIn(0, stream.frameCount - 1)
        if (fromBeginning) {
            elapsedNs = 0L
            curIndex = 0
            // Only a restart from the beginning re-arms onNext for the new cycle.
            nextTriggeredThisCycle = false
        }
    }
    fun stop(snapToLast: Boolean = true) {
        running = false; paused = false
        if (snapToLast && stream.frameCount > 0) curIndex = stream.frameCount - 1
    }
    fun pause() { paused = true }
    /**
     * Same re-anchor as in start, so paused time is not played through.
     */
    fun resume() { if (!running) return; paused = false; lastTimeNs = 0L }

    /**
     * Avanza la reproducción según el tiempo del frame.
     * @param onNext callback de trigger interno – se dispara 1 vez por ciclo.
     * @param onCycleEnd se dispara al terminar el ciclo (llegar al final).
     * @return true si cambió el frame a mostrar o si el ciclo terminó al cruzar el frame final.
     */
    fun tick(
        frameTimeNs: Long,
        onNext: (() -> Unit)? = null,
        onCycleEnd: (() -> Unit)? = null
    ): Boolean {
        if (!running || paused || stream.frameCount <= 1) return false
        // The first tick after start or resume only anchors the clock, so time spent stopped or
        // paused is never added as a jump.
        if (lastTimeNs == 0L) { lastTimeNs = frameTimeNs; return false }

        // Δt ajustado por speed
        val dtNs = ((frameTimeNs - lastTimeNs) * speed.coerceAtLeast(0.05f)).toLong()
        lastTimeNs = frameTimeNs

        // Position inside the cycle before this step, used to detect crossings. coerceAtLeast(1)
        // keeps the modulo off zero.
        val prevElapsed = elapsedNs % totalDurationNs.coerceAtLeast(1)
        elapsedNs += dtNs

        // --- 1) Actualizar frame para mostrar ---
        val maxIdx = stream.frameCount - 1
        // Frame from time, e.g. 500 ms at 30 fps gives frame 15, clamped to the last frame.
        val fIdx = ((elapsedNs * contentFps) / ONE_SEC_NS).toInt().coerceIn(0, maxIdx)
        var displayChanged = false
        if (fIdx != curIndex) {
            curIndex = fIdx
            displayChanged = true
        }

        // --- 2) Trigger interno – 1 vez por ciclo ---
        val currElapsed = elapsedNs % totalDurationNs.coerceAtLeast(1)
        // Fires onNext at most once per cycle, even if a large dt jumps past the trigger time.
        if (!nextTriggeredThisCycle && crossedMark(prevElapsed, currElapsed, totalDurationNs, triggerTimeNs)) {
            nextTriggeredThisCycle = true
            onNext?.invoke()
        }

        // --- 3) END (con override temporal) ---
        val endFrame = customEndFrame ?: maxIdx

        // Frame at the previous position, paired with curIndex to see whether this step passed the
        // end frame.
        val prevFrame = ((prevElapsed * contentFps) / ONE_SEC_NS).toInt().coerceIn(0, maxIdx)

        // Ending on a frame crossing rather than an exact match keeps the end frame from being
        // missed when one tick skips several frames.
        if (crossedFrame(prevFrame, curIndex, endFrame)) {
            curIndex = endFrame
            running = false
            onCycleEnd?.invoke()
            return true
        }

        // Time-based backstop: the cycle still ends, showing the last frame, if no frame crossing
        // was seen.
        if (elapsedNs >= totalDurationNs) {
            // Fallback por tiempo exacto
            elapsedNs = totalDurationNs
            if (curIndex != maxIdx) {
                curIndex = maxIdx
                displayChanged = true
            }
            running = false
            onCycleEnd?.invoke()
            return displayChanged
        }
        return displayChanged
    }

    // --- Utilidades ---
    private fun crossedFrame(prevIdx: Int, currIdx: Int, marker: Int): Boolean {
        // If the index went backwards, the range wrapped, so the marker counts as crossed when it
        // lies after prev or at or before curr.
        return if (prevIdx <= currIdx)
            (prevIdx < marker && marker <= currIdx)
        else
            (marker > prevIdx || marker <= currIdx)
    }

    private fun crossedMark(prev: Long, curr: Long, total: Long, mark: Long): Boolean {
        if (total <= 0L) return false
        val p = prev % total; val c = curr % total
        // Shifted into 0..total-1 so that negative marks still compare correctly. A mark at
        // the previous position counts too, so a trigger at frame 0 fires on the first step.
        val m = ((mark % total) + total) % total
        return if (p <= c) { p <= m && m <= c } else { (m >= p) || (m <= c) }
    }

    private fun normalize(t: Long, total: Long): Long {
        if (total <= 0L) return 0L
        val r = t % total
        return if (r < 0) r + total else r
    }
}
