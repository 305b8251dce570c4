/*
 * Rebuilds all children on each setJackpots call and keeps a type-to-item map, so later updates
 * reach the right row without a rebuild.
 */
package com.alrovo.minimalitos.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.alrovo.minimalitos.http.serializations.Jackpot
import com.alrovo.minimalitos.http.serializations.JackpotType

/**
 * One JackpotItemView per jackpot, in the order given.
 */
class JackpotsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val items = mutableMapOf<JackpotType, JackpotItemView>()

    fun setJackpots(list: List<Jackpot>, durationMs: Long) {
        removeAllViews()
        items.clear()
        list.forEach { jackpot ->
            val item = JackpotItemView(context)
            addView(item)
            // The map is keyed by type. If two jackpots share a type, the later row owns the entry
            // and updateJackpot reaches only that row.
            items[jackpot.type] = item
            item.setData(jackpot, durationMs)
        }
    }

    fun updateJackpot(type: JackpotType, jackpot: Jackpot, durationMs: Long, ignoreJackpotSum: Boolean = true) {
        items[type]?.setData(jackpot, durationMs, ignoreJackpotSum)
    }
}
