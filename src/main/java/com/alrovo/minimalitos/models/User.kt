package com.alrovo.minimalitos.models

import kotlinx.serialization.Serializable

/**
 * Credentials for the game server's sign-in; serialized as the sign-in request body.
 */
@Serializable
data class User(
    val login: String,
    val password: String
)
