/*
 * Holds process-wide settings that other code reads and may replace at run time: the default user
 * and game options, the current options and user, the server URLs, timing constants and the two
 * flask view IDs.
 */
package com.alrovo.minimalitos.config

import com.alrovo.minimalitos.models.GameOptions
import com.alrovo.minimalitos.models.User

object Configuration {

    val defaultUser: User = User("minimalitos_public_stream", "minimalitos_public_stream")

    val defaultOptions: GameOptions = GameOptions("119", "es")

    @Volatile
    var options: GameOptions = defaultOptions

    var user: User = defaultUser

    /**
     * Server addresses; runs and tests here point them at the stand-in in stubs/.
     */
    @Volatile
    var VERSION_CONTROLLER_URL = "http://versioncontroller.example"

    @Volatile
    var CURRENT_DATA_URL = "https://b.mohio.bet/node/api/v1/roulette/currentData"

    @Volatile
    var SIGN_IN_URL = "https://b.mohio.bet/node/api/v1/auth/signIn"

    const val TIME_SHIFT = 5000L
    const val FINISH_ACCUMULATION_DURATION = 8000L

    const val FIRST_FLASK_ID = "flask"
    const val SECOND_FLASK_ID = "flask2"
}
