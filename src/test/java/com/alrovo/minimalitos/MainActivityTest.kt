/*
 * Boots MainActivity through AppFixture against a GameServer set up for each test (round length,
 * jackpot drop chance, GL ES version) and inspects the screen through view ids. Time moves by
 * idling the main looper. The scene moves through Device.waitFor loops whose conditions draw a
 * frame each pass. The tests cover the main screen, a full round's animation order, the two flasks
 * taking turns, the jackpot popup, the network icon, the error dialog with Retry and Close, and
 * the GL ES check. close() restores the data URL that some tests redirect.
 */
package com.alrovo.minimalitos

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alrovo.minimalitos.config.Configuration
import com.alrovo.minimalitos.controllers.CurrentDataStore
import com.alrovo.minimalitos.controllers.PakPlayer
import com.alrovo.minimalitos.controllers.PopupCoordinator
import com.alrovo.minimalitos.controllers.SceneController
import com.alrovo.minimalitos.models.AnimationType
import com.alrovo.minimalitos.models.AnimationType.ANIMAL_ANIMATION_FIRST
import com.alrovo.minimalitos.models.AnimationType.ANIMAL_ANIMATION_SECOND
import com.alrovo.minimalitos.models.AnimationType.DRAFT
import com.alrovo.minimalitos.models.AnimationType.FIN
import com.alrovo.minimalitos.models.AnimationType.PAUSE
import com.alrovo.minimalitos.utils.DeviceIdentification
import com.alrovo.minimalitos.views.ErrorPresenter
import com.alrovo.minimalitos.views.GLSceneView
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Device
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Nullable so close() also works for tests that never call start().
     */
    private var app: AppFixture? = null
    private lateinit var main: MainActivity

    private fun start(server: GameServer, glEsVersion: Int = 0x20000) {
        app = AppFixture(server, glEsVersion)
        main = app!!.startMain()
        // A first frame, which attaches the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @After
    fun close() {
        // Restores the default current-data URL, which some tests point elsewhere.
        Configuration.CURRENT_DATA_URL = "https://b.mohio.bet/node/api/v1/roulette/currentData"
        app?.close()
    }

    private fun text(id: Int, root: View = main.window.decorView) = root.findViewById<TextView>(id).text.toString()
    private fun countdown() = listOf(R.id.min1, R.id.min2, R.id.sec1, R.id.sec2).joinToString("") { text(it) }
    /**
     * Reads an ImageView's drawable, or else the view's background, and returns the resource id it
     * was made from.
     */
    private fun resId(view: View?) = shadowOf(view!!.let { (it as? android.widget.ImageView)?.drawable ?: it.background }).createdFromResId
    private val scene get() = main.findViewById<GLSceneView>(R.id.scene)
    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idles 100 ms so the click's handlers and the dismissal run before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun `the main screen shows the device, countdown, tir, history and jackpots`() {
        start(GameServer())
        val data = CurrentDataStore.data!!
        assertEquals("${DeviceIdentification.getMacLikeId(main)} | v1.0.3r", text(R.id.device_id))
        assertEquals("#${data.nextTir}", text(R.id.tir))
        // The countdown starts 5 seconds above the server's time, so a time of 55 shows "0100".
        val left = data.time + 5
        assertEquals("%02d%02d".format(left / 60, left % 60), countdown())
        // The timer shows whole seconds rounded up, so exactly 1 s later it shows left − 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("%02d%02d".format((left - 1) / 60, (left - 1) % 60), countdown())

        listOf(R.id.history1, R.id.history2, R.id.history3).forEachIndexed { i, id ->
            val event = data.lastEvents!![i]
            val item = main.findViewById<View>(id)
            assertEquals("#${event.publicId}", text(R.id.history_tir, item))
            // History avatars use drawables named history_ followed by the event result.
            assertEquals("history_${event.eventResult}", main.resources.getResourceEntryName(resId(item.findViewById(R.id.avatar))))
        }

        // Jackpot rows are checked only after the countdown has run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(left.toLong()))
        val jackpots = main.findViewById<android.view.ViewGroup>(R.id.jackpots)
        assertEquals(3, jackpots.childCount)
        // Each type has its own look: BIG uses bronze, MEGA gold and SUPER silver.
        data.jackpotsList().zip(listOf("BIG" to "bronze", "MEGA" to "gold", "SUPER" to "silver")).forEachIndexed { i, (j, look) ->
            val item = jackpots.getChildAt(i)
            assertEquals(look.first, text(R.id.jackpot_item_name, item))
            assertEquals(look.second, main.resources.getResourceEntryName(resId(item.findViewById(R.id.jackpot_item_container))))
            // Values use US grouping and two decimals, so 12345.6 shows $12,345.60.
            assertEquals("$" + "%,.2f".format(Locale.US, j.value), text(R.id.jackpot_item_value, item))
        }
        // A dropped sum below the shown amount is shown at once.
        val big = data.jackpotsList()[0]
        // With ignoreJackpotSum false, the 50.0 sum drives the shown value despite the 8000 ms
        // duration.
        main.jackpots.updateJackpot(big.type, big.copy(jackpotSum = 50.0), 8000, false)
        assertEquals("$50.00", text(R.id.jackpot_item_value, jackpots.getChildAt(0)))
    }

    @Test
    fun `at the countdown's end the ball plays through the scene and the next round's data comes in`() {
        // A 3 s round with no jackpot drops keeps the run short and the finish path plain.
        start(GameServer(roundMs = 3000, dropChance = 0.0))
        val tir = text(R.id.tir)
        val types = mutableListOf<AnimationType>()
        val secondPlayers = linkedSetOf<PakPlayer>()
        var roundSprite: String? = null
        var ball = ""
        Device.waitFor(40_000, "the round to finish", speed = 2) {
            Device.drawFrame(scene)
            Device.sprites(scene).forEach { s ->
                if (s.type == PAUSE) roundSprite = s.id
                if (s.id != roundSprite) return@forEach
                // Only type changes are recorded, so each pass through a phase appears once.
                if (types.lastOrNull() != s.type) types += s.type
                val pak = Device.pakOf(s)
                // The ball code is the pak name's last underscore part, so ball_7.pak gives 7.
                if (s.type == PAUSE && pak != null) ball = pak.substringAfterLast('_').removeSuffix(".pak")
                // A linked set keeps one entry per player in arrival order, so the two passes give
                // two players.
                if (s.type == ANIMAL_ANIMATION_SECOND) secondPlayers += s.player!!
            }
            // Stops once FIN has been followed by DRAFT.
            types.takeLast(2) == listOf(FIN, DRAFT)
        }
        assertEquals(listOf(PAUSE, ANIMAL_ANIMATION_FIRST, ANIMAL_ANIMATION_SECOND, ANIMAL_ANIMATION_FIRST,
            ANIMAL_ANIMATION_SECOND, FIN, DRAFT), types)
        // CUT_FRAMES is private to SceneController and is read by reflection; it maps a ball code
        // to its cut frame.
        val cuts = SceneController::class.java.getDeclaredField("CUT_FRAMES").apply { isAccessible = true }.get(null) as Map<*, *>
        // The first pass of the second animal animation is cut at its frame, the second plays whole.
        assertEquals(listOf(cuts[ball], GameServer.FRAMES - 1), secondPlayers.map { it.curIndex })

        val data = CurrentDataStore.data!!
        // A changed tir label shows that the next fetch updated the screen.
        assertNotEquals(tir, text(R.id.tir))
        assertEquals("#${data.nextTir}", text(R.id.tir))
        assertEquals("#${data.lastEvents!![0].publicId}", text(R.id.history_tir, main.findViewById(R.id.history1)))
    }

    @Test
    fun `the two flasks take turns playing drafts`() {
        start(GameServer())
        val front = mutableListOf<String>()
        Device.waitFor(what = "four drafts") {
            Device.drawFrame(scene)
            // The last sprite in draw order is the frontmost. Its id is recorded only when it is
            // running a DRAFT and differs from the previous entry.
            Device.sprites(scene).last().takeIf { it.running && it.type == DRAFT }?.id?.let { if (front.lastOrNull() != it) front += it }
            front.size == 4
        }
        assertEquals(listOf("flask", "flask2", "flask", "flask2"), front)
    }

    @Test
    fun `a dropped jackpot shows the popup over the hidden scene, then the finish plays`() {
        // 1 s rounds with a drop every time, so a popup comes quickly.
        start(GameServer(roundMs = 1000, dropChance = 1.0))
        val popup = main.findViewById<View>(R.id.jackpot_popup)
        Device.waitFor(40_000, "the jackpot popup", speed = 4) { Device.drawFrame(scene); popup.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, scene.visibility)
        // A single receipt is expected, so the ids text is one "#n".
        val receipt = text(R.id.jackpot_ids).removePrefix("#").toInt()
        // server.drops maps a receipt to its amount, and the popup shows that sum in US format.
        assertEquals("$" + "%,.2f".format(Locale.US, app!!.server.drops[receipt]), text(R.id.jackpot_popup_text))

        Device.waitFor(40_000, "the finish", speed = 4) { Device.drawFrame(scene); Device.sprites(scene).any { it.type == FIN } }
        assertEquals(View.GONE, popup.visibility)
        assertEquals(View.VISIBLE, scene.visibility)
    }

    @Test
    fun `the popup coordinator hides the scene while its popup shows, then brings it back`() {
        start(GameServer())
        var ended = false
        // Precision 2 and € give €1,234.50; the two receipt ids show with a double space.
        PopupCoordinator(scene, main.findViewById(R.id.jackpot_popup)).showOnce(1234.5, 2, "€", setOf(7, 9)) { ended = true }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, scene.visibility)
        assertEquals(listOf("€1,234.50", "#7  #9"), listOf(text(R.id.jackpot_popup_text), text(R.id.jackpot_ids)))
        // Idling for the popup's full duration runs its posted hide, which calls onEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Configuration.FINISH_ACCUMULATION_DURATION))
        assertTrue(ended)
        assertEquals(View.VISIBLE, scene.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.jackpot_popup).visibility)
    }

    @Test
    fun `the network icon shows while requests fail to get through and hides after one does`() {
        start(GameServer(roundMs = 1000))
        val icon = main.findViewById<View>(R.id.network_status_icon)
        val url = Configuration.CURRENT_DATA_URL
        // Nothing is expected to listen on loopback port 1, so each fetch fails to connect and
        // keeps the icon up.
        Configuration.CURRENT_DATA_URL = "http://127.0.0.1:1/node/api/v1/roulette/currentData"
        Device.waitFor(40_000, "the unstable network icon", speed = 4) { icon.visibility == View.VISIBLE }
        Configuration.CURRENT_DATA_URL = url
        // With the URL restored a fetch gets through, which marks the network stable.
        Device.waitFor(40_000, "the icon to hide", speed = 4) { icon.visibility == View.GONE }
    }

    @Test
    fun `a failed fetch shows the error dialog, and Retry fetches again`() {
        start(GameServer(roundMs = 1000))
        val url = Configuration.CURRENT_DATA_URL
        // The server is right but the path is wrong: a 404 is not a network failure, so it reaches
        // the error dialog instead of being retried.
        Configuration.CURRENT_DATA_URL = app!!.server.url + "/missing"
        Device.waitFor(40_000, "the error dialog", speed = 4) { dialog() != null }
        val dialog = dialog()!!
        assertEquals("server answered 404 Not Found", shadowOf(dialog).message)

        Configuration.CURRENT_DATA_URL = url
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // A sprite in PAUSE shows that the retried fetch led to a new round.
        Device.waitFor(40_000, "the ball from the retried fetch", speed = 4) {
            Device.drawFrame(scene); Device.sprites(scene).any { it.type == PAUSE }
        }
    }

    @Test
    fun `Close dismisses the dialog, and a coroutine's failure shows one without Retry`() {
        // A plain Activity is enough for ErrorPresenter.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errors = ErrorPresenter.attach(activity)
        var retried = false
        errors.show(IllegalStateException("boom")) { retried = true }
        shadowOf(Looper.getMainLooper()).idle()
        click(dialog()!!, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(dialog() == null && !retried)

        // A failure in a coroutine reaches the presenter through its handler. Its message becomes
        // the dialog text, and this dialog hides its negative button.
        MainScope().launch(errors.asCoroutineHandler()) { error("lost") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("lost", shadowOf(dialog()!!).message)
        assertEquals(View.GONE, dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun `without OpenGL ES 2_0 a dialog says so and its button closes the app`() {
        // 0x10000 is below the version the scene needs, as this test's name states.
        start(GameServer(), glEsVersion = 0x10000)
        val dialog = dialog()!!
        // The title is compared verbatim, trailing space included.
        assertEquals("OpenGL ES 2.0 doesn't supported ", shadowOf(dialog).title)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.isFinishing)
    }
}
