package com.alrovo.minimalitos.http.serializations

import kotlinx.serialization.Serializable

/**
 * time: seconds to the end of the current round; result: the ball code drawn in the round that
 * just ended; nextTir: the next round's number.
 */
@Serializable
data class CurrentDataResponse(
    val time: Int,
    val result: String,
    val nextTir: Int,
    val lastEvents: List<LastEvent>? = null,
    val jackpots: List<Jackpot>? = null
) {
    /**
     * Missing jackpots read as an empty list, so callers need no null check.
     */
    fun jackpotsList(): List<Jackpot> = jackpots.orEmpty()
}

/**
 * publicId is a past round's number and eventResult is its ball code. History shows them as
 * "#publicId" and history_<code>.
 */
@Serializable
data class LastEvent(
    val publicId: Int,
    val eventResult: String
)

/**
 * A missing type decodes as UNKNOWN.
 */
@Serializable
data class Jackpot(
    val type: JackpotType = JackpotType.UNKNOWN,
    val value: Double,
    val jackpotSum: Double? = null,
    val precision: Int,
    val currencySymbol: String,
    val receipt: Int? = null
)

/**
 * A type the app does not know decodes as UNKNOWN (HTTP.client's JSON coerces it to the default).
 */
@Serializable
enum class JackpotType { BIG, MEGA, SUPER, UNKNOWN }
