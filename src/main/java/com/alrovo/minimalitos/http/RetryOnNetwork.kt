package com.alrovo.minimalitos.http

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.delay

private const val RETRY_DELAY_MS = 2000L

/**
 * Runs block until it gets through the network: a network failure (no answer, a time-out) marks
 * the network unstable and tries again after a pause; success marks it stable. Any other failure
 * reaches the caller.
 */
suspend fun <T> retryOnNetwork(context: Context, block: suspend () -> T): T {
    // Never gives up on an IOException. Cancelling the coroutine ends the loop at delay.
    while (true) {
        try {
            return block().also { NetworkStatus.setUnstable(false) }
        } catch (_: IOException) {
            NetworkStatus.setUnstable(true)
            // Example: each failed attempt waits 2 s before the next.
            delay(RETRY_DELAY_MS)
        }
    }
}
