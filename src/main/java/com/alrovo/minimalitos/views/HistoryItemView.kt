/*
 * Row view that inflates its layout once and, given a LastEvent, shows its publicId after a hash
 * sign and picks an avatar drawable from the event result.
 */
package com.alrovo.minimalitos.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alrovo.minimalitos.R
import com.alrovo.minimalitos.http.serializations.LastEvent

class HistoryItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private lateinit var avatar: ImageView
    private lateinit var tirView: TextView

    init {
        inflate(context, R.layout.history_item, this)
        avatar = findViewById(R.id.avatar)
        tirView = findViewById(R.id.history_tir)
    }

    /**
     * A null event leaves the row's previous text and image untouched, so a reused row keeps
     * showing its old data.
     */
    fun setData(event: LastEvent?) {
        if (event == null) {
            return
        }
        render(event)
    }

    private fun render(event: LastEvent) {
        tirView.text = "#" + event.publicId
        avatar.setImageResource(getAvatar(event.eventResult))
    }

    /**
     * The result string must match exactly, so "00" and "0" get different drawables; any other
     * string, including a padded or longer one, falls back to history_0.
     */
    private fun getAvatar(num: String): Int {
        return when(num) {
            "0" -> R.drawable.history_0
            "1" -> R.drawable.history_1
            "2" -> R.drawable.history_2
            "3" -> R.drawable.history_3
            "4" -> R.drawable.history_4
            "5" -> R.drawable.history_5
            "6" -> R.drawable.history_6
            "7" -> R.drawable.history_7
            "8" -> R.drawable.history_8
            "9" -> R.drawable.history_9
            "00" -> R.drawable.history_00
            "10" -> R.drawable.history_10
            "11" -> R.drawable.history_11
            "12" -> R.drawable.history_12
            else -> R.drawable.history_0
        }
    }
}
