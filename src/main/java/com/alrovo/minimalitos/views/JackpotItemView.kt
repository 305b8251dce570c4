/*
 * Jackpot card that shows a title and background chosen by type and counts its amount up from the
 * last shown value to the new one. setData picks the target, converts it to whole minor units, and
 * either sets a lower value at once or hands off to animateMinor. animateMinor's ValueAnimator
 * then writes each step through renderMinor and formatValue. currentMinor ties successive setData
 * calls together and is updated on every rendered step.
 */
package com.alrovo.minimalitos.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.minimalitos.R
import com.alrovo.minimalitos.http.serializations.Jackpot
import com.alrovo.minimalitos.http.serializations.JackpotType
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToLong

class JackpotItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private lateinit var jackpotContainer: LinearLayout
    private lateinit var jackpotName: TextView
    private lateinit var jackpotValue: TextView

    private var data: Jackpot? = null

    private val animHandler = Handler(Looper.getMainLooper())
    private var stepRunnable: Runnable? = null
    private var animator: ValueAnimator? = null

    // Last displayed amount in minor units (value * 10^precision)
    private var currentMinor: Long = 0L

    init {
        inflate(context, R.layout.jackpot_item, this)
        jackpotContainer = findViewById(R.id.jackpot_item_container)
        jackpotName = findViewById(R.id.jackpot_item_name)
        jackpotValue = findViewById(R.id.jackpot_item_value)
    }

    fun setData(
        data: Jackpot,
        durationMs: Long = 120_000L,
        ignoreJackpotSum: Boolean = true
    ) {
        val old = this.data
        this.data = data
        render(data)

        val precision = data.precision
        val f = 10.0.pow(precision)

        // jackpotSum is used only when the caller opts in and it is non-null; by default the plain
        // value is shown.
        val targetDouble = if (!ignoreJackpotSum && data.jackpotSum != null) {
            data.jackpotSum
        } else {
            data.value
        }
        // Rounding rather than truncating keeps a value such as 0.29 at precision 2, which gives
        // 28.999999999999996 in double, at 29 minor units.
        val targetMinor = (targetDouble * f).roundToLong()

        val symbol = data.currencySymbol
        // The first call counts up from zero. Later calls start from whatever was last rendered,
        // which can be a value from the middle of an animation.
        val fromMinor = if (old == null) 0L else currentMinor

        // A decreasing value is shown at once instead of being animated
        if (fromMinor > targetMinor) {
            // Cancelling runs the old animator's end listener, which renders its own target, so
            // currentMinor and the text are set after the cancel.
            animator?.cancel()
            currentMinor = targetMinor
            jackpotValue.text = formatValue(targetDouble, symbol, precision)
        } else {
            animateMinor(fromMinor, targetMinor, precision, symbol, durationMs)
        }
    }

    override fun onDetachedFromWindow() {
        // A detached view stops counting, so the animator no longer holds it.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    private fun render(jackpot: Jackpot) {
        jackpotName.text = getTitle(jackpot.type)
        val res = getBackgroundRes(jackpot.type)
        jackpotContainer.setBackgroundResource(res)
    }

    companion object {
        internal fun formatValue(value: Double, currencySymbol: String, precision: Int): String {
            // Uses the US currency pattern for grouping and the placement of the symbol, then
            // swaps in the given symbol. Minimum and maximum fraction digits both equal precision,
            // so at precision 2 the value 5.0 shows as 5.00.
            val nf = NumberFormat.getCurrencyInstance(Locale.US) as DecimalFormat
            nf.decimalFormatSymbols = nf.decimalFormatSymbols.apply { this.currencySymbol = currencySymbol }
            nf.maximumFractionDigits = precision
            nf.minimumFractionDigits = precision
            return nf.format(value)
        }
    }

    private fun getBackgroundRes(type: JackpotType): Int {
        return when(type) {
            JackpotType.BIG -> R.drawable.bronze
            JackpotType.MEGA -> R.drawable.gold
            JackpotType.SUPER -> R.drawable.silver
            JackpotType.UNKNOWN -> R.drawable.bronze
        }
    }

    private fun getTitle(type: JackpotType): String {
        return when(type) {
            JackpotType.BIG -> context.getString(R.string.jackpot_big)
            JackpotType.MEGA -> context.getString(R.string.jackpot_mega)
            JackpotType.SUPER -> context.getString(R.string.jackpot_super)
            JackpotType.UNKNOWN -> "UNKNOWN"
        }
    }

    private fun animateMinor(
        fromMinor: Long,
        toMinor: Long,
        precision: Int,
        currencySymbol: String,
        durationMs: Long
    ) {
        // Cancelling makes the old end listener render the old target, which the next lines
        // overwrite with fromMinor.
        animator?.cancel()
        stepRunnable?.let { animHandler.removeCallbacks(it) }
        stepRunnable = null

        val factor = 10.0.pow(precision)

        currentMinor = fromMinor
        renderMinor(factor, currencySymbol, precision, fromMinor)
        // With equal endpoints or a non-positive duration there is nothing to animate, so the view
        // jumps straight to the target.
        if (fromMinor == toMinor || durationMs <= 0L) {
            currentMinor = toMinor
            renderMinor(factor, currencySymbol, precision, toMinor)
            return
        }

        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                // In double, since a float holds whole minor units only up to about 16.7 million.
                val f = anim.animatedFraction.toDouble()
                // Linear interpolation: from 0 to 123450 at fraction 0.5 gives 61725. The text is
                // rewritten only when the rounded unit changes.
                val nextMinor = (fromMinor + (toMinor - fromMinor) * f).roundToLong()
                if (nextMinor != currentMinor) {
                    currentMinor = nextMinor
                    renderMinor(factor, currencySymbol, precision, nextMinor)
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Snaps to the exact target, since the last frame's fraction may stop short of
                    // it.
                    currentMinor = toMinor
                    renderMinor(factor, currencySymbol, precision, toMinor)
                }
            })
            start()
        }
    }

    private fun renderMinor(
        factor: Double,
        currencySymbol: String,
        precision: Int,
        minor: Long
    ) {
        // Turns minor units back into a double only for display: 123450 with factor 100 gives
        // 1234.5, which is shown with two decimals.
        val v = minor.toDouble() / factor
        jackpotValue.text = formatValue(v, currencySymbol, precision)
    }
}
