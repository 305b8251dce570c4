package com.alrovo.minimalitos.views

import com.alrovo.minimalitos.http.HTTP

/** The short readable reason that the error dialog shows. */
internal fun Throwable.toUserMessage(): String = HTTP.friendlyDownloadError(this)
