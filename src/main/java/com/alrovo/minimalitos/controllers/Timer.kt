package com.alrovo.minimalitos.controllers

import android.os.CountDownTimer
import android.widget.TextView

/**
 * Counts durationMs down, showing the time left as mm:ss digits in the four views, and calls
 * onFinish once at zero. start(durationMs) replaces a running countdown.
 */
class Timer(
    private val min1: TextView,
    private val min2: TextView,
    private val sec1: TextView,
    private val sec2: TextView,
    private val durationMs: Long,
    private val onFinish: () -> Unit
) {
    private var countDown: CountDownTimer? = null

    fun start() = start(durationMs)

    fun start(durationMs: Long) {
        // Cancelled first, so two countdowns never write the same views or both call onFinish.
        countDown?.cancel()
        show(durationMs)
        // Ticks every 250 ms, so a change of second shows within a quarter second.
        countDown = object : CountDownTimer(durationMs, 250L) {
            override fun onTick(millisUntilFinished: Long) = show(millisUntilFinished)

            override fun onFinish() {
                // The last onTick can come before zero, so 00:00 is drawn here.
                show(0L)
                this@Timer.onFinish()
            }
        }.start()
    }

    fun stop() {
        countDown?.cancel()
    }

    private fun show(ms: Long) {
        // Whole seconds rounded up, so 00:00 shows only at the end; minutes stop at 99.
        val seconds = (ms.coerceAtLeast(0L) + 999L) / 1000L
        // Example: 61 001 ms gives 62 s, shown as 01:02. 1 ms still shows 00:01.
        val minutes = (seconds / 60).coerceAtMost(99)
        min1.text = (minutes / 10).toString()
        min2.text = (minutes % 10).toString()
        sec1.text = (seconds % 60 / 10).toString()
        sec2.text = (seconds % 10).toString()
    }
}
