/*
 * Installs a server-provided resource ZIP into filesDir/pak_assets, and can pick up after a
 * restart from wherever a previous run stopped. ensureResources holds a mutex for the whole run.
 * It asks the server which resource applies and returns early if a ZIP with that hash is already
 * installed. Otherwise it resumes an unpack, rechecks a cached ZIP, or resumes a download into a
 * .part file and verifies its SHA-256. Marker files in the cache, all named after the expected ZIP
 * hash, record how far a run got. runUnpackFlow replaces the target folder, extracts the ZIP, and
 * records the hash in shared preferences and a JSON meta file before removing the markers and the
 * ZIP.
 */
package com.alrovo.minimalitos.controllers

import android.content.Context
import android.os.StatFs
import androidx.core.content.edit
import com.alrovo.minimalitos.R
import com.alrovo.minimalitos.http.HTTP
import com.alrovo.minimalitos.http.retryOnNetwork
import com.alrovo.minimalitos.http.serializations.Resource
import com.alrovo.minimalitos.utils.formatBytes
import com.alrovo.minimalitos.utils.sha256Hex
import io.ktor.client.plugins.ClientRequestException
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ResourceManager {

    private const val PREFS = "pak_resources_prefs"
    private const val KEY_INSTALLED_VERSION = "installed_version_code"
    private const val KEY_INSTALLED_HASH = "installed_hash" // ZIP SHA-256
    /**
     * This is how many fresh download URLs attemptDownloadPart may request after 401 or 403
     * responses before it rethrows. 416 responses are not counted against it.
     */
    private const val MAX_URL_REFRESHES = 3

    /**
     * Serializes whole ensureResources runs, so two callers never write the same .part file or
     * unpack over each other. A coroutine Mutex is not reentrant, so code running under it must
     * not call ensureResources again.
     */
    private val mutex = Mutex()

    data class CheckParams(
        val packageName: String,
        val currentVersionCode: Int,
        val deviceId: String
    )

    /**
     * writeInstallMeta serializes this to the JSON meta file. Only hashHex is ever read back, and
     * that is done by a regex in readInstalledZipHash.
     */
    private data class InstallMeta(
        val hashAlgo: String,
        val hashHex: String,   // ZIP hash
        val size: Long,
        val installedAt: Long,
        val fileCount: Int
    )

    // filesDir/pak_assets/.resource_install.json
    private fun metaFile(context: Context) = File(baseDir(context), ".resource_install.json")

    // ---- Disco ----
    private fun pakCacheDir(context: Context): File =
        File(context.cacheDir, "pak").apply { mkdirs() }

    /**
     * Every cache artifact is named after the expected ZIP hash, so leftovers from another
     * resource never collide. For example, hash AB12 gives AB12.zip, AB12.zip.part, AB12.ready and
     * AB12.unpacking.
     */
    private fun zipPath(context: Context, zipHashHex: String): File =
        File(pakCacheDir(context), "${zipHashHex}.zip")

    private fun partPath(context: Context, zipHashHex: String): File =
        File(pakCacheDir(context), "${zipHashHex}.zip.part")

    private fun readyMarker(context: Context, zipHashHex: String): File =
        File(pakCacheDir(context), "${zipHashHex}.ready")

    // Marca de desempaquetado “en progreso” (para reinicios)
    private fun unpackingMarker(context: Context, zipHashHex: String): File =
        File(pakCacheDir(context), "${zipHashHex}.unpacking")

    private fun availableBytesAt(path: File): Long {
        val sf = StatFs(path.absolutePath)
        // availableBytes (API 18+)
        return sf.availableBytes
    }

    /**
     * For example, a 100 MB ZIP with 30 MB already in the part file still needs 70 MB. A part file
     * larger than expected clamps the result to 0 rather than going negative.
     */
    private fun bytesStillNeededToDownload(expectedZipBytes: Long, partFile: File) =
        (expectedZipBytes - (if (partFile.exists()) partFile.length() else 0L)).coerceAtLeast(0L)

    private fun hasEnoughSpaceForDownload(context: Context, expectedZipBytes: Long, partFile: File): Boolean {
        val need = bytesStillNeededToDownload(expectedZipBytes, partFile)
        val free = availableBytesAt(context.cacheDir)
        return free >= need
    }

    /**
     * Sizes come from the ZIP central directory, so the file must be complete before this is
     * called.
     */
    private fun estimateUncompressedBytes(zip: File): Long {
        // Suma de tamaños descomprimidos según el ZIP; caemos a x2 si no está en el CD
        return try {
            ZipFile(zip).use { zf ->
                var total = 0L
                var hasUnknown = false
                val en = zf.entries()
                while (en.hasMoreElements()) {
                    val e = en.nextElement()
                    if (!e.isDirectory) {
                        // An entry with an unknown size reports -1. It adds nothing to the total
                        // but switches on the fallback.
                        if (e.size >= 0) total += e.size else hasUnknown = true
                    }
                }
                // For example, known entries summing to 50 MB, one unknown entry, and a 40 MB ZIP
                // give max(50, 80) = 80 MB.
                if (hasUnknown) maxOf(total, zip.length() * 2) else total
            }
        } catch (_: Throwable) {
            // If the ZIP can't be opened or read, twice its compressed length is assumed.
            zip.length() * 2
        }
    }

    private fun hasEnoughSpaceForUnpack(context: Context, zip: File): Boolean {
        val need = estimateUncompressedBytes(zip)
        // Free space is measured in filesDir because baseDir lives there, not in cacheDir where
        // the ZIP sits.
        val free = availableBytesAt(context.filesDir)
        return free >= need
    }

    // ---- Meta/estado ----
    private fun writeInstallMeta(context: Context, meta: InstallMeta) {
        val mf = metaFile(context)
        mf.parentFile?.mkdirs()
        mf.writeText(
            "{\"hashAlgo\":\"${meta.hashAlgo}\",\"hashHex\":\"${meta.hashHex}\",\"size\":${meta.size}," +
                    "\"installedAt\":${meta.installedAt},\"fileCount\":${meta.fileCount}}"
        )
        // The hash is also stored in preferences, so readInstalledZipHash normally never has to
        // parse the file.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putString(KEY_INSTALLED_HASH, meta.hashHex) }
    }

    private fun readInstalledZipHash(context: Context): String? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Preferences take precedence. The meta file is consulted only when the key is missing.
        p.getString(KEY_INSTALLED_HASH, null)?.let { return it }

        val f = metaFile(context)
        if (!f.exists()) return null
        val txt = f.readText()
        // Only the hex value of hashHex is pulled out of the text. No full JSON parse is done.
        val regex = Regex("\"hashHex\"\\s*:\\s*\"([0-9a-fA-F]+)\"")
        return regex.find(txt)?.groupValues?.getOrNull(1)
    }

    /**
     * Returns true only when the base folder exists and is non-empty, and either no hash is
     * expected or the recorded hash matches it, ignoring case.
     */
    private fun hasResourcesByZipHash(context: Context, expectedZipHash: String?): Boolean {
        val dir = baseDir(context)
        if (!dir.exists() || !dir.isDirectory) return false
        // A null listing, such as on an I/O error, counts as empty.
        val any = dir.listFiles()?.isNotEmpty() == true
        if (!any) return false
        if (expectedZipHash == null) return true

        val installed = readInstalledZipHash(context) ?: return false
        return installed.equals(expectedZipHash, ignoreCase = true)
    }

    fun hdDir(context: Context) = File(context.filesDir, "pak_assets/minimalitos_hd")
    private fun baseDir(context: Context) = File(context.filesDir, "pak_assets")

    suspend fun ensureResources(
        context: Context,
        onStatus: suspend (String) -> Unit = {},
        onProgress: suspend (String) -> Unit = {},
        params: CheckParams
    ): Boolean {
        mutex.withLock {
            // 1) Consulta al server
            onStatus(context.getString(R.string.res_check))
            val res = HTTP.checkResource(
                packageName = params.packageName,
                platform = "ANDROID_TV",
                currentVersionCode = params.currentVersionCode,
                deviceId = params.deviceId
            )
            // With no resource offered, nothing on disk is touched and the caller gets false.
            if (!res.available || res.resource == null) {
                onStatus(context.getString(R.string.res_not_available))
                return false
            }
            val pack = res.resource
            val zipHash = pack.hashHex

            // 2) ¿Ya instalado exactamente ese ZIP?
            if (hasResourcesByZipHash(context, zipHash)) {
                onStatus(context.getString(R.string.res_already_installed))
                // The current app version code is recorded even though nothing was downloaded.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit { putInt(KEY_INSTALLED_VERSION, params.currentVersionCode) }
                return true
            }

            // Marcadores y rutas
            val zip = zipPath(context, zipHash)
            val ready = readyMarker(context, zipHash)
            val unpacking = unpackingMarker(context, zipHash)

            // 3) Si hay ZIP en cache y marcador .unpacking o .ready (proceso previo murió): reanudar desempaquetado
            if (zip.exists() && (unpacking.exists() || ready.exists())) {
                onStatus(context.getString(R.string.res_resume_install))
                return runUnpackFlow(context, pack, zip, zipHash, params, onStatus, onProgress)
            }

            // 4) Si hay ZIP sin .ready, verificar hash por las dudas
            if (zip.exists() && !ready.exists()) {
                onStatus(context.getString(R.string.res_verify))
                val got = sha256Hex(zip).uppercase()
                val exp = zipHash.uppercase()
                if (got == exp) {
                    // The ready marker is created before unpacking, so a crash during extraction
                    // resumes through the branch above.
                    ready.createNewFile()
                    return runUnpackFlow(context, pack, zip, zipHash, params, onStatus, onProgress)
                } else {
                    // hash no coincide → borrar ZIP y seguir a descarga
                    zip.delete()
                }
            }

            // 5) Descarga REANUDABLE a .part
            val part = partPath(context, zipHash)

            // A part file longer than the expected size cannot be a prefix of the right ZIP, so it
            // is discarded and the download restarts from zero.
            if (part.exists() && part.length() > pack.size.toLong()) part.delete()
            if (part.exists()) {
                onStatus(context.getString(R.string.res_resume_download))
            } else {
                onStatus(context.getString(R.string.res_downloading))
            }

            // Chequeo rápido de espacio (descarga)
            if (!hasEnoughSpaceForDownload(context, pack.size.toLong(), part)) {
                val need = bytesStillNeededToDownload(pack.size.toLong(), part)
                // The reported need is only the bytes still missing, not the full ZIP size.
                val msg = context.getString(R.string.res_not_enough_storage) +
                        " — need ~${formatBytes(need)} (remaining: ${formatBytes(availableBytesAt(context.cacheDir))})"
                onStatus(msg)
                return false
            }

            try {
                retryOnNetwork(context) {
                    attemptDownloadPart(
                        resId = pack.id,
                        partFile = part,
                        onProgress = { downloaded, total ->
                            val pctStr = if (total > 0) {
                                // For example, 30 MB of 120 MB shows "25%". When the total is 0
                                // (unknown), whole megabytes downloaded are shown instead.
                                val pct = ((downloaded.toDouble() / total.toDouble()) * 100).toInt()
                                "$pct%"
                            } else {
                                "${downloaded / 1024 / 1024} MB"
                            }
                            onProgress(pctStr)
                        }
                    )
                }
            } catch (e: Throwable) {
                // Any failure, including exhausted URL refreshes, ends the run with false. The
                // part file is left in place, so the next run can resume.
                onStatus("Download failed: ${HTTP.friendlyDownloadError(e)}")
                return false
            }

            // Verificación SHA-256 del ZIP descargado
            run {
                onStatus(context.getString(R.string.res_verify))
                val got = sha256Hex(part).uppercase()
                val exp = zipHash.uppercase()
                if (got != exp) {
                    // A part file that fails the check is deleted, so the next run starts over
                    // instead of resuming corrupt bytes.
                    part.delete()
                    onStatus(context.getString(R.string.res_mismatch_checksum))
                    return false
                }
            }

            // Mover a .zip (renombrar, o copiar si no se puede)
            if (zip.exists()) zip.delete()
            // If the rename fails, the part file is copied and then deleted, so only the .zip name
            // remains.
            if (!part.renameTo(zip)) {
                part.copyTo(zip, overwrite = true)
                part.delete()
            }

            // Chequeo de espacio para desempaquetar
            if (!hasEnoughSpaceForUnpack(context, zip)) {
                val need = estimateUncompressedBytes(zip)
                val free = availableBytesAt(context.filesDir)
                val msg = context.getString(R.string.res_not_enough_storage) +
                        " — for unpack need ~${formatBytes(need)}, free ${formatBytes(free)}"
                onStatus(msg)
                return false
            }

            // Pasar a desempaquetar
            return runUnpackFlow(context, pack, zip, zipHash, params, onStatus, onProgress)
        }
    }

    private suspend fun runUnpackFlow(
        context: Context,
        res: Resource,
        zip: File,
        zipHash: String,
        params: CheckParams,
        onStatus: suspend (String) -> Unit,
        onProgress: suspend (String) -> Unit
    ): Boolean {
        val base = baseDir(context)
        val unpacking = unpackingMarker(context, zipHash)
        val ready = readyMarker(context, zipHash)

        onStatus(context.getString(R.string.res_unpacking))
        // The unpacking marker is created before the folder is wiped, so a restart at any later
        // point sees an install in progress and resumes the unpack.
        unpacking.createNewFile()
        // Limpiar carpeta destino
        if (base.exists()) base.deleteRecursively()
        base.mkdirs()
        try {
            unzip(zip, base) { percent ->
                onProgress("$percent%")
            }

            // Marcar instalado por hash del ZIP
            writeInstallMeta(
                context,
                InstallMeta(
                    hashAlgo = res.hashAlgo,
                    hashHex = zipHash,
                    size = res.size.toLong(),
                    installedAt = System.currentTimeMillis(),
                    fileCount = 1
                )
            )
            // Both values are written in one edit, storing the hash alongside the version code.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                putInt(KEY_INSTALLED_VERSION, params.currentVersionCode)
                putString(KEY_INSTALLED_HASH, zipHash)
            }

            onStatus(context.getString(R.string.res_installed))
            onProgress("")
            // The markers and ZIP are removed only after success. On failure they remain, so the
            // next ensureResources call resumes the unpack.
            unpacking.delete()
            ready.delete()
            zip.delete()
            return true
        } catch (t: Throwable) {
            // Si algo falló aquí, mantenemos el ZIP para reintentar (no reseteamos continuidad)
            onStatus("Unpack error: ${t.message ?: t}")
            // The ZIP and markers are kept, so a later call retries extraction without downloading
            // again.
            return false
        }
    }

    private suspend fun unzip(zip: File, destDir: File, onProgress: suspend (Int) -> Unit) {
        // ZipFile/ZipInputStream son I/O bloqueante ⇒ dejarlo en IO
        withContext(Dispatchers.IO) {
            extractZip(zip, destDir, onProgress)
        }
    }

    /**
     * Reanuda descarga del ZIP en partFile.
     * Ante 401/403 pide una URL nueva (hasta MAX_URL_REFRESHES veces); ante 416 borra el
     * parcial y pide una URL nueva.
     */
    private suspend fun attemptDownloadPart(
        resId: Int,
        partFile: File,
        onProgress: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit
    ) {
        // A download URL is fetched before the first attempt, and again only when the server
        // rejects the current one.
        var rel = HTTP.getResourceDownloadUrl(resId).url
        var refreshes = 0
        while (true) {
            try {
                // A null total is passed on as 0, which the progress formatter treats as an
                // unknown size.
                HTTP.downloadResumable(rel, partFile) { written, total -> onProgress(written, total ?: 0L) }
                return
            } catch (e: ClientRequestException) {
                when (e.response.status.value) {
                    // A fresh download URL is requested and the download retried, keeping the
                    // partial bytes. A server that still refuses after MAX_URL_REFRESHES fresh
                    // URLs ends the download with its status.
                    401, 403 -> {
                        // With a limit of 3, the fourth 401 or 403 response rethrows instead of
                        // fetching another URL.
                        if (++refreshes > MAX_URL_REFRESHES) throw e
                        rel = HTTP.getResourceDownloadUrl(resId).url
                        continue
                    }
                    416 -> {
                        // HTTP 416 means the requested byte range can't be served. The partial
                        // file is deleted so the retry starts from byte zero, and this path does
                        // not count against the refresh limit.
                        partFile.delete()
                        rel = HTTP.getResourceDownloadUrl(resId).url
                        continue
                    }
                    else -> throw e
                }
            }
        }
    }
}
