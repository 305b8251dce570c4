/*
 * Runs the launch steps in one lifecycleScope coroutine, so they are cancelled together with the
 * activity. Each step first sets the status text, and that text is what a failed install reports.
 * Any exception in any step lands in the single catch block. Retry there re-enters start(), which
 * repeats every step from the first, including the resource check.
 */
package com.alrovo.minimalitos

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.alrovo.minimalitos.controllers.CurrentDataStore
import com.alrovo.minimalitos.controllers.ResourceManager
import com.alrovo.minimalitos.http.HTTP
import com.alrovo.minimalitos.http.trySignInOnce
import com.alrovo.minimalitos.utils.DeviceIdentification
import com.alrovo.minimalitos.views.ErrorPresenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Launcher: installs the resource pack, signs in and fetches the round data, then opens
 * MainActivity. A failed step shows the error dialog, whose Retry runs the steps again.
 */
class SplashScreenActivity : AppCompatActivity() {
    private lateinit var errors: ErrorPresenter
    private lateinit var status: TextView
    private lateinit var progress: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attached before start() runs, because start()'s catch block reports through it.
        errors = ErrorPresenter.attach(this)
        setContentView(R.layout.activity_splash_screen)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        start()
    }

    private fun start() {
        lifecycleScope.launch {
            try {
                val params = ResourceManager.CheckParams(
                    packageName,
                    BuildConfig.VERSION_CODE,
                    DeviceIdentification.getMacLikeId(this@SplashScreenActivity)
                )
                // The pack's steps report from IO threads too, so the texts are set on the main one.
                val installed = ResourceManager.ensureResources(
                    this@SplashScreenActivity,
                    onStatus = { withContext(Dispatchers.Main) { status.text = it } },
                    onProgress = { withContext(Dispatchers.Main) { progress.text = it } },
                    params = params
                )
                // ensureResources can report failure by returning false rather than throwing. In
                // that case the last status it set becomes the IllegalStateException message, so
                // the dialog shows which step stopped.
                check(installed) { status.text.toString() }

                status.setText(R.string.auth)
                trySignInOnce()

                status.setText(R.string.fetch_data)
                // Stored before the next screen is started, so it is already in place when that
                // activity is created.
                CurrentDataStore.data = HTTP.safeFetchCurrentData(this@SplashScreenActivity)

                status.setText(R.string.start_app)
                startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
                // finish() takes the splash off the back stack, so Back from the main screen does
                // not return here.
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
                // Retry calls start() again, so a fresh coroutine repeats install, sign-in and
                // fetch.
                errors.show(e) { start() }
            }
        }
    }
}
