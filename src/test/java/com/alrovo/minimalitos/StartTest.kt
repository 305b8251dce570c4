/*
 * Starts the app from SplashScreenActivity against a fresh GameServer, moving the clock with
 * Device until the splash queues an activity start. It then checks that MainActivity was started
 * and the splash is finishing. It also checks that the current data and a draft pak are in place
 * and that the splash showed the unpacking and start statuses.
 */
package com.alrovo.minimalitos

import android.widget.TextView
import com.alrovo.minimalitos.controllers.CurrentDataStore
import com.alrovo.minimalitos.controllers.ResourceManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Device
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun `the launcher installs the pack, signs in, fetches the data and opens MainActivity`() =
        AppFixture(GameServer()).use { app ->
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
            // Collects each distinct text of the status view seen between steps, in the order
            // first seen.
            val statuses = linkedSetOf<String>()
            Device.waitFor(what = "MainActivity") {
                statuses += splash.findViewById<TextView>(R.id.status).text.toString()
                // Peeking leaves the started intent in place for the assertion below, which takes
                // it.
                shadowOf(splash).peekNextStartedActivity() != null
            }
            assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
            assertTrue(splash.isFinishing)
            assertEquals(3, CurrentDataStore.data!!.lastEvents!!.size)
            // GameServer's pack has no draft _00 pak, so draft_0 is the first draft pak.
            assertTrue(File(ResourceManager.hdDir(app.context), "draft/draft_0.pak").isFile)
            assertTrue(statuses.toString(), statuses.containsAll(listOf(
                app.context.getString(R.string.res_unpacking), app.context.getString(R.string.start_app))))
        }
}
