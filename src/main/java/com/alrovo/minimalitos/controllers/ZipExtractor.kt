package com.alrovo.minimalitos.controllers

import java.io.File
import java.util.zip.ZipFile

/**
 * Unpacks every entry of zip under destDir, reporting whole percents of the entries done as they
 * change.
 */
suspend fun extractZip(zip: File, destDir: File, onProgress: suspend (Int) -> Unit) {
    ZipFile(zip).use { zf ->
        val entries = zf.entries().toList()
        // -1, so the first entry always reports.
        var lastPercent = -1
        entries.forEachIndexed { i, entry ->
            val out = File(destDir, entry.name)
            if (entry.isDirectory) {
                out.mkdirs()
            } else {
                // An entry can come without its directory entry, so the parent is made here.
                out.parentFile?.mkdirs()
                zf.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
            }
            // Example: 3 entries report 33, 66 and 100. With 300 entries a repeated percent is
            // skipped. An empty zip reports nothing.
            val percent = (i + 1) * 100 / entries.size
            if (percent != lastPercent) {
                lastPercent = percent
                onProgress(percent)
            }
        }
    }
}
