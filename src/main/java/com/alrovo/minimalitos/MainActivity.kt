/*
 * Runs one draw screen with a countdown, a jackpot panel, three history entries and an OpenGL
 * scene of two flasks. onCreate starts from the cached CurrentDataStore data and starts a Timer
 * whose callback runs fetchResult. fetchResult stores the drawn ball on the SceneController and
 * records any dropped jackpots in jackpotSum. The scene's onNext and onCycleEnd callbacks then
 * step the flask animations. After the second animal cycle, triggerFinish refetches the data,
 * restarts the timer, and shows the jackpot popup before the finish animation when jackpotSum is
 * positive.
 */
package com.alrovo.minimalitos

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.config.Configuration.FIRST_FLASK_ID
import com.alrovo.minimalitos.config.Configuration.SECOND_FLASK_ID
import com.alrovo.minimalitos.controllers.CurrentDataStore
import com.alrovo.minimalitos.controllers.SceneController
import com.alrovo.minimalitos.controllers.Timer
import com.alrovo.minimalitos.http.HTTP
import com.alrovo.minimalitos.http.NetworkStatus
import com.alrovo.minimalitos.http.serializations.Jackpot
import com.alrovo.minimalitos.http.serializations.LastEvent
import com.alrovo.minimalitos.models.AnimationType
import com.alrovo.minimalitos.utils.DeviceIdentification
import com.alrovo.minimalitos.views.ErrorPresenter
import com.alrovo.minimalitos.views.GLSceneView
import com.alrovo.minimalitos.views.HistoryItemView
import com.alrovo.minimalitos.views.JackpotPopupView
import com.alrovo.minimalitos.views.JackpotsView

import kotlinx.coroutines.launch
import kotlin.math.min

class MainActivity : AppCompatActivity(), GLSceneView.AnimationNextListener,
    GLSceneView.AnimationCycleListener {
    private lateinit var history1: HistoryItemView
    private lateinit var history2: HistoryItemView
    private lateinit var history3: HistoryItemView
    internal lateinit var jackpots: JackpotsView
    internal lateinit var scene: GLSceneView
    private lateinit var sceneController: SceneController
    internal lateinit var tirTextView: TextView
    internal lateinit var timer: Timer
    private lateinit var rootLayout: FrameLayout
    private lateinit var jackpotPopup: JackpotPopupView
    private lateinit var errors: ErrorPresenter
    /**
     * Set by processDroppedJackpots and read by triggerFinish; a positive value means a jackpot
     * popup is pending, and the popup's callback resets it to 0.0.
     */
    private var jackpotSum = 0.0

    /**
     * Counts ANIMAL_ANIMATION_FIRST cycle ends since the last FIN; onCycleEnd finishes the round
     * when it reaches 2.
     */
    var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        errors = ErrorPresenter.attach(this)
        setContentView(R.layout.main_activity)

        // Launched before the early returns below, so the network icon keeps updating even when
        // there is no cached data or no GLES 2.0.
        lifecycleScope.launch {
            NetworkStatus.unstable.collect { unstable ->
                runOnUiThread {
                    findViewById<ImageView>(R.id.network_status_icon).visibility =
                        if (unstable) View.VISIBLE else View.GONE
                }
            }
        }

        // Without cached data the layout is shown but no views, timer or scene are set up.
        val initialData = CurrentDataStore.data ?: return

        initUi()

        findViewById<TextView>(R.id.device_id).text =
            "${DeviceIdentification.getMacLikeId(this@MainActivity)} | v${BuildConfig.VERSION_NAME}"

        // Round length in milliseconds: for example, time 30 gives 30000 plus TIME_SHIFT.
        timer = Timer(
            findViewById(R.id.min1),
            findViewById(R.id.min2),
            findViewById(R.id.sec1),
            findViewById(R.id.sec2),
            initialData.time * 1000L + Configuration.TIME_SHIFT
        ) { fetchResult() }

        timer.start()

        initialData.lastEvents?.let { setHistoryData(it) }
        // The initial jackpot duration uses the same seconds-to-millis conversion plus TIME_SHIFT as
        // the timer, so both count down to the same moment.
        initJackpots(initialData.jackpotsList(), initialData.time * 1000L + Configuration.TIME_SHIFT)

        // Declared GLES versions keep the major version in the upper 16 bits, so 0x20000 or more
        // means 2.0 or newer.
        if (!isGLES2Supported(this)) {
            AlertDialog.Builder(this)
                .setTitle("OpenGL ES 2.0 doesn't supported ")
                .setMessage("This device doesn't support OpenGL ES 2.0. Application will be closed.")
                .setCancelable(false)
                .setPositiveButton("\u041e\u041a") { _, _ -> finish() }
                .show()
            // Returning here leaves scene, sceneController and tirTextView uninitialized, so the
            // timer that would fetch a result for the scene is stopped.
            timer.stop()
            return
        }

        tirTextView = findViewById(R.id.tir)
        tirTextView.text = "#${initialData.nextTir}"
        scaleLayoutToScreen()
        // scene and sceneController are assigned only inside initScene, so code using them must
        // run after this coroutine.
        lifecycleScope.launch { initScene() }
    }

    private fun initUi() {
        history1 = findViewById(R.id.history1)
        history2 = findViewById(R.id.history2)
        history3 = findViewById(R.id.history3)
        jackpots = findViewById(R.id.jackpots)
        jackpotPopup = findViewById(R.id.jackpot_popup)
    }

    private fun initJackpots(jackpotsList: List<Jackpot>, duration: Long = 0) {
        jackpots.setJackpots(jackpotsList, duration)
    }

    /**
     * Waits 2000 ms on the main looper before refetching; a failed attempt retries through the
     * error presenter, which calls triggerFinish again and so adds another 2 second delay.
     */
    internal fun triggerFinish(id: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            lifecycleScope.launch {
                try {
                    val currentData = HTTP.safeFetchCurrentData(this@MainActivity)
                    CurrentDataStore.data = currentData

                    timer.start(currentData.time * 1000L + Configuration.TIME_SHIFT)

                    currentData.lastEvents?.let { setHistoryData(it) }

                    currentData.jackpotsList().forEach {
                        // Only jackpots with a positive sum are refreshed here, with the new
                        // round's duration; jackpots with a null sum were already updated in
                        // fetchResult.
                        if (it.jackpotSum != null && it.jackpotSum > 0.0) {
                            jackpots.updateJackpot(
                                it.type,
                                it,
                                currentData.time * 1000L + Configuration.TIME_SHIFT
                            )
                        }
                    }

                    // The return keeps startFinishAnimation from running twice: in this branch it
                    // runs only after the popup closes, together with the scene restart and the
                    // next tir number.
                    if (jackpotSum > 0.0) {
                        scene.visibility = View.INVISIBLE
                        jackpotPopup.show(jackpotSum) {
                            scene.startScene()
                            scene.visibility = View.VISIBLE
                            tirTextView.text = "#${currentData.nextTir}"
                            sceneController.startFinishAnimation(id)
                            jackpotSum = 0.0
                        }
                        return@launch
                    }

                    sceneController.startFinishAnimation(id)
                    tirTextView.text = "#${currentData.nextTir}"
                } catch (e: Exception) {
                    e.printStackTrace()
                    errors.show(e) { triggerFinish(id) }
                }
            }
        }, 2000)
    }

    /**
     * On failure the error presenter's retry calls fetchResult again, so the result can still
     * arrive after an error.
     */
    private fun fetchResult() {
        lifecycleScope.launch {
            try {
                val data = HTTP.safeFetchCurrentData(this@MainActivity)
                // A non-null droppedBall makes onNext switch the other flask to PAUSE instead of
                // DRAFT.
                sceneController.droppedBall = data.result

                data.jackpotsList().forEach {
                    // Jackpots without a sum are updated with the next round's duration and the
                    // flag true; jackpots with a sum go through processDroppedJackpots with the
                    // flag false.
                    if (it.jackpotSum == null) {
                        jackpots.updateJackpot(
                            it.type,
                            it,
                            data.time * 1000L + Configuration.TIME_SHIFT,
                            true
                        )
                    }
                }
                processDroppedJackpots(data.jackpotsList())
            } catch (e: Exception) {
                e.printStackTrace()
                errors.show(e) { fetchResult() }
            }
        }
    }

    /**
     * The list must hold at least three entries, or list[i] throws; entries after the third are
     * ignored.
     */
    fun setHistoryData(list: List<LastEvent>) {
        for (i in 0 until 3) {
            val view = when (i) {
                0 -> history1
                1 -> history2
                else -> history3
            }
            view.setData(list[i])
        }
    }

    // Scales the 1280x720 layout to fit the screen, anchored at the top-left corner
    private fun scaleLayoutToScreen() {
        rootLayout = findViewById(R.id.root_layout)

        val metrics = resources.displayMetrics

        // Uses the smaller ratio so the whole layout fits: 1920x1080 gives min(1.5, 1.5) = 1.5,
        // and 1280x800 gives min(1.0, 1.11) = 1.0, leaving space at the bottom.
        val scale = min(
            metrics.widthPixels / 1280f,
            metrics.heightPixels / 720f
        )
        rootLayout.scaleX = scale
        rootLayout.scaleY = scale

        // A pivot of zero makes the scale grow from the top-left corner, not from the center.
        rootLayout.pivotX = 0f
        rootLayout.pivotY = 0f
    }

    private fun isGLES2Supported(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = am.deviceConfigurationInfo
        return info.reqGlEsVersion >= 0x20000
    }

    fun initScene() {
        scene = findViewById(R.id.scene)
        sceneController = SceneController(this, scene)
        scene.startScene()
    }

    /**
     * The sequence is PAUSE, FIRST (count 1, isFirstAnimation true), SECOND (count 1, so FIRST
     * again), FIRST (count 2, false), SECOND (count 2, so triggerFinish). FIN then resets count;
     * DRAFT and unknown ids do nothing here.
     */
    override fun onCycleEnd(id: String) {
        when (scene.getSpriteType(id)) {
            AnimationType.DRAFT -> {
            }

            AnimationType.PAUSE -> {
                sceneController.startFirstAnimalAnimation(id)
            }

            AnimationType.ANIMAL_ANIMATION_FIRST -> {
                val isFirstAnimation = ++count == 1
                sceneController.startSecondAnimalAnimation(id, isFirstAnimation)
            }

            AnimationType.ANIMAL_ANIMATION_SECOND -> {
                if (count == 2) {
                    triggerFinish(id)
                } else {
                    sceneController.startFirstAnimalAnimation(id)
                }
            }

            AnimationType.FIN -> {
                count = 0
                sceneController.finalizeAnimation(id)
            }

            null -> {}
        }
    }

    /**
     * Each step starts the other flask: once a ball is known it pauses. Until then it drafts and
     * is brought to the front, unless this flask is at FIN or has no sprite type.
     */
    override fun onNext(id: String) {
        val otherId = if (id == FIRST_FLASK_ID) SECOND_FLASK_ID else FIRST_FLASK_ID
        if (sceneController.droppedBall != null) {
            sceneController.startPauseAnimation(otherId)
        } else {
            sceneController.startDraftAnimation(otherId)
            when (scene.getSpriteType(id)) {
                AnimationType.FIN,
                null,
                -> {
                }

                else -> scene.bringSpriteToFront(otherId)
            }
        }
    }

    /**
     * Precision, currency symbol and the popup's context all come from the first jackpot in the
     * list.
     */
    private fun processDroppedJackpots(jackpotsList: List<Jackpot>) {
        if (jackpotsList.isEmpty()) return

        jackpotPopup.setPrecision(jackpotsList[0].precision)

        val nonZeroJackpots = jackpotsList.filter { it.jackpotSum != null && it.jackpotSum > 0 }
        // Sums only positive jackpots, for example 10.5 and 4.5 give 15.0; a null sum is excluded
        // by the filter, so the ?: fallback never adds anything.
        val droppedSum = nonZeroJackpots.sumOf { it.jackpotSum ?: 0.0 }

        nonZeroJackpots.forEach {
            // Dropped jackpots count for the fixed FINISH_ACCUMULATION_DURATION instead of the round
            // time.
            jackpots.updateJackpot(it.type, it, Configuration.FINISH_ACCUMULATION_DURATION, false)
        }

        if (droppedSum > 0.0) {
            jackpotPopup.prepare()
            jackpotPopup.setSymbol(jackpotsList[0].currencySymbol)
            // Receipts are collected from every jackpot, not only the dropped ones; null receipts
            // are skipped and repeated ones appear once in the set.
            jackpotPopup.setIds(jackpotsList.mapNotNull { it.receipt }.toSet())
            jackpotSum = droppedSum
        }
    }
}
