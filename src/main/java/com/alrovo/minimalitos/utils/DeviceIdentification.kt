package com.alrovo.minimalitos.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.core.content.edit
import java.security.MessageDigest
import java.util.UUID

object DeviceIdentification {
    private const val PREFS = "device_identification"
    private const val KEY_ID = "mac_like_id"

    /**
     * A stable id of this device written like a MAC address (six hex pairs), derived from
     * ANDROID_ID, or from a random seed where there is none, and kept once made.
     */
    @SuppressLint("HardwareIds")
    fun getMacLikeId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is kept once made, so it stays the same even where ANDROID_ID changes later or
        // the seed was random.
        prefs.getString(KEY_ID, null)?.let { return it }
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()
        // The first six SHA-256 bytes, each as two upper-case hex digits: always 17 characters, as
        // in 00:11:22:33:44:55.
        val id = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            .take(6).joinToString(":") { "%02X".format(it) }
        prefs.edit { putString(KEY_ID, id) }
        return id
    }
}
