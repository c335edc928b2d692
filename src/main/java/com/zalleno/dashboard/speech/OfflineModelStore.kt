/*
 * Downloads, verifies and unpacks an offline speech model archive into app storage, and reports
 * whether a complete copy is installed. install fetches the zip to a partial file through
 * ResumableDownload, hashes it against SHA256, then hands it to extract. extract unpacks into a
 * staging folder and renames it to directory. Because the ready marker is written inside staging
 * just before that rename, isReady only passes for a fully renamed install.
 */
package com.zalleno.dashboard.speech

import android.content.Context
import com.zalleno.dashboard.download.ResumableDownload
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream

internal class OfflineModelStore(context: Context) {
    private val root = File(context.filesDir, "offline-speech")
    val directory = File(root, MODEL)
    private val transport = ResumableDownload()
    /**
     * Returns true only when the marker holds exactly the SHA256 text and both model files have
     * their expected byte lengths, so a truncated file fails even if the marker exists.
     */
    fun isReady(): Boolean {
        val marker = File(directory, ".ready")
        return marker.isFile && marker.readText() == SHA256 &&
            File(directory, "model.int8.onnx").length() == 227_330_205L &&
            File(directory, "tokens.txt").length() == 75_354L
    }

    fun disconnect() = transport.disconnect()

    @Synchronized
    fun install(
        cancelled: () -> Boolean,
        progress: (Double) -> Unit,
        waiting: (Int) -> Unit = {},
    ) {
        if (isReady()) return
        root.mkdirs()
        val archive = File(root, "$MODEL.zip.partial")
        // With 100,000,000 bytes already in the partial archive, the check below needs 629,145,600
        // - 100,000,000 = 529,145,600 usable bytes; the partial length is capped at the archive
        // size.
        val space = root.usableSpace
        // Space already taken by a partial download counts towards the requirement.
        val remaining = 629_145_600L - minOf(archive.length(), 208_507_379L)
        check(space >= remaining) { "手机空间不足，请至少预留 600 MB。" }
        // Only IllegalArgumentException, from a hash mismatch or a require in extract, deletes the
        // partial archive; cancellation and other errors keep it on disk for a later call.
        try {
            // Download progress fills 0 to 0.9 of the bar, so half the bytes reports 0.45; hashing
            // and extraction report nothing until progress(1.0).
            transport.transfer(
                URL, archive, 208_507_379L, cancelled,
                { current, total -> progress(current.toDouble() / total * 0.9) },
                waiting)
            if (cancelled()) throw CancellationException()
            val digest = MessageDigest.getInstance("SHA-256")
            archive.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    if (cancelled()) throw CancellationException()
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // Lowercase two-digit hex per byte, so the result compares directly with the SHA256
            // constant.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != SHA256) {
                archive.delete()
                throw IllegalArgumentException("模型校验失败，请重新下载。")
            }
            extract(archive, cancelled)
            archive.delete()
            progress(1.0)
        } catch (error: IllegalArgumentException) {
            archive.delete()
            throw error
        } finally { transport.disconnect() }
    }

    internal fun extract(archive: File, cancelled: () -> Boolean) {
        // Any staging left from an earlier failed run is wiped first; check fails if the folder
        // cannot be recreated.
        val staging = File(root, "$MODEL.partial").apply { deleteRecursively(); check(mkdirs()) }
        try {
            var total = 0L
            var entries = 0
            ZipInputStream(archive.inputStream()).use { zip ->
                while (true) {
                    if (cancelled()) throw CancellationException()
                    val entry = zip.nextEntry ?: break
                    check(++entries <= 10_000)
                    // Every entry must sit under the MODEL folder and use forward slashes; the top
                    // folder entry itself becomes empty and is skipped.
                    require(entry.name.startsWith("$MODEL/") && !entry.name.contains('\\')) {
                        "Unsafe model archive"
                    }
                    val relative = entry.name.removePrefix("$MODEL/")
                    if (relative.isEmpty()) continue
                    // Reject entries that would resolve outside the staging directory.
                    val output = File(staging, relative).canonicalFile
                    require(output.path.startsWith(staging.canonicalPath + File.separator)) {
                        "Unsafe model path"
                    }
                    if (entry.isDirectory) { output.mkdirs(); continue }
                    output.parentFile!!.mkdirs()
                    output.outputStream().use { stream ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (cancelled()) throw CancellationException()
                            val count = zip.read(buffer)
                            if (count < 0) break
                            total += count
                            check(total <= 256L * 1024 * 1024) { "Model exceeds storage limit" }
                            stream.write(buffer, 0, count)
                        }
                    }
                }
            }
            // The archive must contain both model files at their exact sizes before anything is
            // installed.
            check(File(staging, "model.int8.onnx").length() == 227_330_205L &&
                File(staging, "tokens.txt").length() == 75_354L) { "Incomplete model archive" }
            if (cancelled()) throw CancellationException()
            File(staging, ".ready").writeText(SHA256)
            // The old install is removed before the rename; if the rename fails, the catch below
            // deletes staging too.
            directory.deleteRecursively()
            check(staging.renameTo(directory)) { "Cannot install model" }
        } catch (error: Exception) {
            staging.deleteRecursively()
            throw error
        }
    }

    companion object {
        const val MODEL = "paraformer-zh-int8-2024-03-09"
        const val URL = "https://models.example/models/$MODEL.zip"
        const val SHA256 = "786983eb2a1c47bcb2b9f4db10f67cf6b7e295334ba35e7d22744b6373c581db"
    }
}
