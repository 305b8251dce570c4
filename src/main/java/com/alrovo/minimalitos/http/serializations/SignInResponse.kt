/*
 * Body of the sign-in reply: the token the server issues.
 */
package com.alrovo.minimalitos.http.serializations

import kotlinx.serialization.Serializable

@Serializable
data class SignInResponse(
    val token: String
)
