/*
 * Defines the kotlinx.serialization JSON body for a current-data request: a "game_id" string plus
 * nested options carrying an off list, last-events paging and a front version.
 */
package com.alrovo.minimalitos.http.serializations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CurrentDataRequest(
    @SerialName("game_id")
    val gameId: String,
    val options: Options
)

{
        /**
         * Without SerialName, cnt and offset keep their property names as JSON keys.
         */
        @Serializable
    data class LastEvents(
        val cnt: Int,
        val offset: Int
    )

        @Serializable
    data class Options(
        val off: List<String>,
        @SerialName("last_events")
        val lastEvents: LastEvents,
        @SerialName("ver_front")
        val verFront: Int
    )
}
