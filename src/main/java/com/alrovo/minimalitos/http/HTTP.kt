/*
 * Wraps one Ktor client on OkHttp, with JSON decoding and default timeouts, behind suspend calls
 * for sign-in, fetching current data, checking a resource version, looking up a download URL, and
 * downloading a file. Because the client throws on error statuses, friendlyDownloadError turns the
 * resulting exceptions into short messages. downloadResumable reads how many bytes dst already
 * holds, requests only the rest, and appends or restarts depending on the response. It then
 * streams the body in 8 KiB chunks, reporting progress that never decreases.
 */
package com.alrovo.minimalitos.http

import android.content.Context
import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.http.serializations.CurrentDataResponse
import com.alrovo.minimalitos.http.serializations.ResourceCheckResponse
import com.alrovo.minimalitos.http.serializations.ResourceDownloadUrlResponse
import com.alrovo.minimalitos.http.serializations.SignInResponse
import com.alrovo.minimalitos.models.User
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.onDownload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Resumable GET download. If a partial dst exists and the server honors Range,
 * appends via bytes=..., else restarts from 0. Progress is monotonic.
 */
object HTTP {
    /**
     * The one client of the app. Error statuses throw (ClientRequestException for 4xx), so
     * callers see refusals as exceptions.
     */
    val client = HttpClient(OkHttp) {
        expectSuccess = true
        install(ContentNegotiation) {
            // ignoreUnknownKeys lets responses carry extra fields. coerceInputValues replaces a
            // null for a non-null field, or an unknown enum value, with the property default.
            json(Json { ignoreUnknownKeys = true; coerceInputValues = true })
        }
        install(HttpTimeout) {
            // Values are in milliseconds: 10 s to connect, 15 s between socket packets, 20 s for a
            // whole request. downloadResumable overrides all three per request.
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 15_000
            requestTimeoutMillis = 20_000
        }
    }

    /**
     * Sends the user as a JSON body and decodes the reply. A refusal, such as a 4xx, arrives as an
     * exception, not a value.
     */
    suspend fun signIn(user: User): SignInResponse =
        client.post(Configuration.SIGN_IN_URL) {
            contentType(ContentType.Application.Json)
            setBody(user)
        }.body()

    /**
     * Runs fetchCurrentDataOnce through retryOnNetwork with the given context.
     */
    suspend fun safeFetchCurrentData(context: Context): CurrentDataResponse =
        retryOnNetwork(context) { fetchCurrentDataOnce() }

    suspend fun checkResource(
        packageName: String,
        platform: String,
        currentVersionCode: Int,
        deviceId: String
    ): ResourceCheckResponse =
        client.get("${Configuration.VERSION_CONTROLLER_URL}/api/resources/check") {
            // All four values go as query parameters, and the version code is sent as its decimal
            // text.
            parameter("packageName", packageName)
            parameter("platform", platform)
            parameter("versionCode", currentVersionCode)
            parameter("deviceId", deviceId)
        }.body()

    suspend fun getResourceDownloadUrl(resId: Int): ResourceDownloadUrlResponse =
        client.get("${Configuration.VERSION_CONTROLLER_URL}/api/resources/$resId/download-url").body()

    /**
     * The last branch falls back from the message to the class name, then to a fixed text, so the
     * result is never null.
     */
    fun friendlyDownloadError(e: Throwable): String = when (e) {
        is ResponseException -> "server answered ${e.response.status.value} ${e.response.status.description}"
        is IOException -> "network error (${e.message ?: e::class.simpleName})"
        else -> e.message ?: e::class.simpleName ?: "unknown error"
    }

    suspend fun downloadResumable(
        url: String,
        dst: File,
        onProgress: suspend (written: Long, total: Long?) -> Unit
    ) = withContext(Dispatchers.IO) {
        dst.parentFile?.mkdirs()
        // A var, because a response that ignores Range resets it to 0.
        var existing = if (dst.exists()) dst.length() else 0L
        var lastEmitted = -1L

        suspend fun emitProgress(written: Long, total: Long?) {
            // Clamps to the total if known, then drops anything below the last report. For
            // example, with total 500 and written 520, it reports 500.
            val clamped = total?.let { written.coerceAtMost(it) } ?: written
            if (clamped >= lastEmitted) {
                lastEmitted = clamped
                onProgress(clamped, total)
            }
        }

        // 240 minutes, applied below to the connect, socket and whole-request limits.
        val timeoutMs = 240.minutes.inWholeMilliseconds

        val statement = client.prepareGet {
            url(url)
            timeout {
                requestTimeoutMillis = timeoutMs
                connectTimeoutMillis = timeoutMs
                socketTimeoutMillis = timeoutMs
            }

            // Ask for an uncompressed body.
            header(HttpHeaders.AcceptEncoding, "identity")

            if (existing > 0L) {
                // For example, 4096 bytes on disk gives "bytes=4096-".
                header(HttpHeaders.Range, "bytes=$existing-")
            }

            // Progress while the body is received, offset by the bytes already on disk.
            onDownload { bytesSentTotal, contentLengthFromProgress ->
                val total = when {
                    // For a ranged reply the length covers only the remaining bytes, so existing
                    // is added: 4096 + 10000 = 14096.
                    existing > 0L && contentLengthFromProgress != null -> existing + contentLengthFromProgress
                    else -> contentLengthFromProgress
                }
                emitProgress(existing + bytesSentTotal, total)
            }
        }

        statement.execute { response ->
            if (!response.status.isSuccess()) {
                // Includes at most 300 characters of the body; if reading it fails, the message
                // ends empty.
                val msg = runCatching { response.bodyAsText().take(300) }.getOrNull()
                error("HTTP ${response.status.value} ${response.status.description}: ${msg ?: ""}")
            }

            val contentRange = response.headers[HttpHeaders.ContentRange]
            // A 206 status or any Content-Range header counts as partial.
            val isPartial = (response.status.value == 206) || (contentRange != null)

            val append = when {
                existing > 0L && isPartial -> true
                existing > 0L && !isPartial -> false
                else -> true
            }
            // The server sent the whole body, so the old bytes are deleted and counting restarts
            // at 0.
            if (existing > 0L && !isPartial) {
                dst.delete()
                existing = 0L
            }

            val total: Long? = when {
                // For "bytes 4096-14095/14096" this gives 14096. A "*" size, or a header with no
                // '/', gives null.
                contentRange != null -> contentRange.substringAfter('/', "").toLongOrNull()
                isPartial -> response.contentLength()?.let { existing + it }
                else -> response.contentLength()
            }

            // Initial tick
            emitProgress(existing, total)

            val ch = response.bodyAsChannel()
            FileOutputStream(dst, append).use { os ->
                val buf = ByteArray(8 * 1024)
                var written = existing
                while (!ch.isClosedForRead) {
                    val r = ch.readAvailable(buf, 0, buf.size)
                    // Stops at end of stream, or when a read returns no bytes.
                    if (r <= 0) break
                    os.write(buf, 0, r)
                    written += r
                    emitProgress(written, total)
                }
            }

            // Final tick
            emitProgress(total ?: lastEmitted, total)
        }
    }
}
