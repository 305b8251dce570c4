/*
 * File helpers. One is a SHA-256 that streams the file in 64 KB reads, so a large zip never sits
 * whole in memory. The other is a byte-count formatter.
 */
package com.alrovo.minimalitos.utils

import java.io.File
import java.security.MessageDigest
import java.util.Locale

/** Lower-case hex SHA-256 of a file's bytes. */
fun sha256Hex(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
}

/** A short human size: 512 B, 1.5 KB, 20.0 MB. */
fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // Divides by 1024 until the value is under 1024 or the unit is TB. For example, 1,572,864
    // bytes becomes 1536 KB, then 1.5 MB.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
