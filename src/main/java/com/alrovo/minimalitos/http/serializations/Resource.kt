package com.alrovo.minimalitos.http.serializations

import kotlinx.serialization.Serializable

/**
 * A resource pack: hashHex is the SHA-256 of its zip, size the zip's length in bytes.
 */
@Serializable
data class Resource(
    val id: Int,
    val hashAlgo: String,
    val hashHex: String,
    val size: Long
)

/**
 * resource defaults to null, so a reply without one still decodes.
 */
@Serializable
data class ResourceCheckResponse(
    val available: Boolean,
    val resource: Resource? = null
)

/**
 * url is the address downloadResumable fetches the pack's zip from.
 */
@Serializable
data class ResourceDownloadUrlResponse(
    val url: String
)
