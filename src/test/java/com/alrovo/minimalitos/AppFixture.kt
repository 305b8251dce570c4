/*
 * Resets the shared CurrentDataStore and NetworkStatus on construction, so state from one test
 * does not reach the next. It then passes the server and GL ES version to Device.prepare. install
 * runs ensureResources blocking and collects its status strings. startMain requires a successful
 * install and fetches current data before building MainActivity, in the same order the splash
 * screen uses.
 */
package com.alrovo.minimalitos

import android.content.Context
import com.alrovo.minimalitos.controllers.CurrentDataStore
import com.alrovo.minimalitos.controllers.ResourceManager
import com.alrovo.minimalitos.http.HTTP
import com.alrovo.minimalitos.http.NetworkStatus
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.Device
import stubs.GameServer

/** The app as its users get it: stand-in servers, the pack installed, the round data fetched. */
class AppFixture(val server: GameServer, glEsVersion: Int = 0x20000) : AutoCloseable {
    val context: Context = RuntimeEnvironment.getApplication()

    init {
        CurrentDataStore.data = null
        NetworkStatus.setUnstable(false)
        Device.prepare(server, glEsVersion)
    }

    fun install(pkg: String = context.packageName, statuses: MutableList<String> = mutableListOf()): Boolean =
        runBlocking {
            // A fixed id in the six-pair form, so the check does not depend on this device's id.
            ResourceManager.ensureResources(context, onStatus = { statuses += it },
                params = ResourceManager.CheckParams(pkg, BuildConfig.VERSION_CODE, "00:11:22:33:44:55"))
        }

    /** MainActivity started the way the launcher starts it. */
    fun startMain(): MainActivity {
        check(install())
        CurrentDataStore.data = runBlocking { HTTP.safeFetchCurrentData(context) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    override fun close() = server.close()
}
