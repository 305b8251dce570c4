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
 * caller. The game id comes from the configured gameId at call time, and the options turn the
 * hot_cold display off and ask for the last 3 events.
 */
suspend fun fetchCurrentDataOnce(): CurrentDataResponse {
    return HTTP.client.post(Configuration.CURRENT_DATA_URL) {
        contentType(ContentType.Application.Json)
        setBody(
            CurrentDataRequest(
                gameId = Configuration.options.gameId,
                options = CurrentDataRequest.Options(
                    off = listOf("hot_cold"),
                    lastEvents = CurrentDataRequest.LastEvents(
                        cnt = 3,
                        offset = 0
                    ),
                    verFront = 7
                )
            )
        )
    }.body()
}
