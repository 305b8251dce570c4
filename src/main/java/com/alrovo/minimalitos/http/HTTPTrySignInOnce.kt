/*
 * Makes one sign-in attempt for the configured user and returns HTTP.signIn's response as is.
 */
package com.alrovo.minimalitos.http

import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.http.serializations.SignInResponse

suspend fun trySignInOnce(): SignInResponse {
    return HTTP.signIn(Configuration.user)
}
