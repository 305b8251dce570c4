/*
 * prepare clears the two text views before each drop. The setters store precision, currency symbol
 * and receipt ids. show formats the amount with the stored precision and symbol, makes the view
 * visible above its siblings, and posts its own hide and callback on the view's handler. Precision
 * and symbol stay as set between drops until they are set again.
 */
package com.alrovo.minimalitos.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.alrovo.minimalitos.R
import com.alrovo.minimalitos.config.Configuration

/**
 * Shows a dropped jackpot's amount and receipt ids for Configuration.FINISH_ACCUMULATION_DURATION,
 * then hides and calls back.
 */
class JackpotPopupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val text: TextView
    private val ids: TextView
    private var precision = 2
    private var symbol = ""

    init {
        inflate(context, R.layout.jackpot_popup, this)
        text = findViewById(R.id.jackpot_popup_text)
        ids = findViewById(R.id.jackpot_ids)
    }

    /** Clears what the last drop showed. */
    fun prepare() {
        text.text = ""
        ids.text = ""
    }

    fun setPrecision(precision: Int) {
        this.precision = precision
    }

    fun setSymbol(symbol: String) {
        this.symbol = symbol
    }

    fun setIds(receiptIds: Set<Int>) {
        // Ids are joined with two spaces, so {7, 9} shows "#7  #9".
        ids.text = receiptIds.joinToString("  ") { "#$it" }
    }

    fun show(amount: Double, onEnd: () -> Unit) {
        text.text = JackpotItemView.formatValue(amount, symbol, precision)
        visibility = VISIBLE
        bringToFront()
        postDelayed({
            visibility = GONE
            onEnd()
        }, Configuration.FINISH_ACCUMULATION_DURATION)
    }
}
