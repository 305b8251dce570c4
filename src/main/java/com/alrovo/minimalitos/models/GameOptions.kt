/*
 * Holds a game id and a language as plain strings.
 */
package com.alrovo.minimalitos.models

data class GameOptions(
    val gameId: String,
    val language: String
)
