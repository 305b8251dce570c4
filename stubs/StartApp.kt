/*
 * The README's start command: runs the app the way a device would, here. Starts the stand-in
 * servers (GameServer), then the launcher activity under Robolectric, then the activity that the
 * app starts, for run.seconds of real time (round.seconds and drop.chance set the stand-in's
 * rounds), and prints what the screen shows whenever that changes. A runner, not a test: `mvn
 * test` leaves it out.
 */
package stubs

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alrovo.minimalitos.MainActivity
import com.alrovo.minimalitos.R
import com.alrovo.minimalitos.SplashScreenActivity
import com.alrovo.minimalitos.views.GLSceneView
import com.alrovo.minimalitos.views.JackpotsView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class StartApp {

    private val shown = linkedMapOf<String, String>()
    private val startMs = System.currentTimeMillis()

    @Test
    fun run() {
        val seconds = System.getProperty("run.seconds", "120").toLong()
        GameServer(
            roundMs = System.getProperty("round.seconds", "30").toLong() * 1000,
            dropChance = System.getProperty("drop.chance", "0.8").toDouble()
        ).use { server ->
            Device.prepare(server)
            println("stand-in servers on ${server.url}")
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
            var main: ActivityController<MainActivity>? = null
            while (System.currentTimeMillis() - startMs < seconds * 1000) {
                Device.step(20)
                if (main == null) {
                    shadowOf(splash.get()).nextStartedActivity?.let {
                        main = Robolectric.buildActivity(MainActivity::class.java, it).setup()
                    }
                }
                val activity = main?.get()
                if (activity == null) showSplash(splash.get()) else showMain(activity)
            }
        }
    }

    private val printedAt = mutableMapOf<String, Long>()

    /** Prints a changed value; one that changes all the time (a counting jackpot) once every everyMs. */
    private fun show(key: String, value: String, everyMs: Long = 0) {
        val now = System.currentTimeMillis()
        if (shown[key] != value && now - (printedAt[key] ?: 0L) >= everyMs) {
            shown[key] = value
            printedAt[key] = now
            println("[%6.1fs] %-14s %s".format((System.currentTimeMillis() - startMs) / 1000.0, key, value))
        }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun showSplash(activity: Activity) {
        show("splash status", text(activity, R.id.status))
        show("splash progress", text(activity, R.id.progress))
    }

    private fun showMain(activity: MainActivity) {
        show("device id", text(activity, R.id.device_id))
        show("countdown", listOf(R.id.min1, R.id.min2, R.id.sec1, R.id.sec2).joinToString("") { text(activity, it) }
            .let { if (it.length == 4) it.substring(0, 2) + ":" + it.substring(2) else it })
        show("tir", text(activity, R.id.tir))
        listOf(R.id.history1, R.id.history2, R.id.history3).forEachIndexed { i, id ->
            val item = activity.findViewById<View>(id)
            val avatar = shadowOf(item.findViewById<ImageView>(R.id.avatar).drawable ?: return@forEachIndexed)
                .createdFromResId.let { if (it > 0) activity.resources.getResourceEntryName(it) else "-" }
            show("history ${i + 1}", "${item.findViewById<TextView>(R.id.history_tir).text} $avatar")
        }
        val jackpots = activity.findViewById<JackpotsView>(R.id.jackpots)
        for (i in 0 until jackpots.childCount) {
            val item = jackpots.getChildAt(i)
            show("jackpot ${i + 1}", "${item.findViewById<TextView>(R.id.jackpot_item_name).text} " +
                "${item.findViewById<TextView>(R.id.jackpot_item_value).text}", everyMs = 1000)
        }
        val popup = activity.findViewById<View>(R.id.jackpot_popup)
        show("popup", if (popup.visibility == View.VISIBLE) {
            "${text(activity, R.id.jackpot_popup_text)} receipts ${text(activity, R.id.jackpot_ids)}"
        } else "hidden")
        show("network icon", if (activity.findViewById<View>(R.id.network_status_icon).visibility == View.VISIBLE) "shown" else "hidden")

        val scene = activity.findViewById<GLSceneView>(R.id.scene)
        Device.drawFrame(scene)
        Device.sprites(scene).forEachIndexed { z, s ->
            val pak = Device.pakOf(s)
            // A line when the sprite's animation changes, with the frame it is on then.
            val anim = "${s.type} ${pak ?: "-"} ${if (s.running) "playing" else "stopped"}"
            if (shown.put("sprite anim ${s.id}", anim) != anim) {
                show("sprite ${s.id}", "z=$z $anim frame ${s.curIndex}")
            }
        }
    }
}
