package com.alrovo.minimalitos.http

import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.http.serializations.CurrentDataRequest
import com.alrovo.minimalitos.http.serializations.CurrentDataResponse
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Sends a single POST with no retry; network errors and body decoding failures propagate to the
 * caller. The roulette id comes from the configured gameId at call time, and the options ask for
 * the hot_cold display and the last 7 numbers.
 */
suspend fun fetchCurrentDataOnce(): CurrentDataResponse {
    return HTTP.client.post("https://b.mohio.bet/node/api/v1/roulette/currentData") {
        contentType(ContentType.Application.Json)
        setBody(
            CurrentDataRequest(
                roulette_id = Configuration.options.gameId,
                options = CurrentDataRequest.Options(
                    displays = listOf("hot_cold"),
                    last_events = CurrentDataRequest.LastEvents(
                        target = 3,
                        number = 0
                    ),
                    last_numbers = 7
                )
            )
        )
    }.body()
}
