/*
 * Shows at most one alert dialog at a time for a Throwable on an Activity that is held only
 * weakly, so once that Activity is gone show does nothing. The same path also serves as a
 * coroutine exception handler, with the default title and no retry.
 */
package com.alrovo.minimalitos.views

import android.app.Activity
import android.app.AlertDialog
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ErrorPresenter private constructor(
    private val activityRef: WeakReference<Activity>
) {
    // Guards against stacking several dialogs at once
    @Volatile private var showing = false

    fun show(
        error: Throwable,
        title: String = "Error",
        onRetry: (() -> Unit)? = null
    ) {
        val act = activityRef.get() ?: return
        if (act.isFinishing || act.isDestroyed) return
        // The check and the set run under one lock, so two threads cannot both pass; an error that
        // arrives while a dialog is up is dropped, not queued.
        synchronized(this) {
            if (showing) return
            showing = true
        }

        act.runOnUiThread {
            // The Activity may finish between posting and running, so the flag is cleared here, or
            // no later dialog would ever show.
            if (act.isFinishing || act.isDestroyed) {
                showing = false
                return@runOnUiThread
            }

            val builder = AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(error.toUserMessage())
                .setCancelable(true)

            if (onRetry != null) {
                builder.setPositiveButton("Retry") { d, _ -> showing = false; d.dismiss(); onRetry.invoke() }
                builder.setNegativeButton("Close") { d, _ -> showing = false; d.dismiss() }
            } else {
                builder.setPositiveButton("\u041e\u041a") { d, _ -> showing = false; d.dismiss() }
            }

            val dlg = builder.create()
            // Covers cancels such as a back press, which skip the button handlers but must still
            // clear the flag.
            dlg.setOnDismissListener { showing = false }
            dlg.show()
        }
    }

    fun asCoroutineHandler(): CoroutineExceptionHandler =
        object : CoroutineExceptionHandler {
            override val key: CoroutineContext.Key<*>
                get() = CoroutineExceptionHandler.Key
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                show(exception)
            }
        }

    companion object {
        fun attach(activity: Activity): ErrorPresenter =
            ErrorPresenter(WeakReference(activity))
    }
}
