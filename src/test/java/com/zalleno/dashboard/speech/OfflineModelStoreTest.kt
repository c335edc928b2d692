/*
 * Builds zip archives on the fly, passes them to OfflineModelStore.extract, and checks whether the
 * model is ready and the staging path is gone.
 */
package com.zalleno.dashboard.speech

import com.zalleno.dashboard.speech.OfflineModelStore.Companion.MODEL
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineModelStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = OfflineModelStore(context)
    /**
     * In every test, extract must leave this path absent, whether it succeeds or refuses.
     */
    private val staging = File(context.filesDir, "offline-speech/$MODEL.partial")

    private fun archive(vararg entries: Pair<String, Long>) = File(context.cacheDir, "model.zip").apply {
        // A single 1 MiB buffer of zeros is written over and over, so large entries need no buffer
        // of their own size.
        ZipOutputStream(outputStream()).use { zip ->
            val zeros = ByteArray(1 shl 20)
            for ((name, size) in entries) {
                zip.putNextEntry(ZipEntry(name))
                var left = size
                // Each pass writes min(left, 1 MiB). 75,354 bytes takes one pass; 227,330,205
                // bytes takes 217 passes, the last one 837,789 bytes.
                while (left > 0) left -= minOf(left, zeros.size.toLong()).also { zip.write(zeros, 0, it.toInt()) }
            }
        }
    }

    @Test
    fun extractInstallsTheModel() {
        // A folder entry plus both files, at the same sizes that installModel writes, is enough
        // for isReady to be true.
        store.extract(archive("$MODEL/" to 0, "$MODEL/model.int8.onnx" to 227_330_205L, "$MODEL/tokens.txt" to 75_354L)) { false }
        assertTrue(store.isReady())
        assertFalse(staging.exists())
    }

    @Test
    fun extractRefusesEntriesOutsideTheModelFolder() {
        // Both a name in another folder and one that climbs out with .. are refused, and nothing
        // is left staged.
        for (name in listOf("other/tokens.txt", "$MODEL/../../tokens.txt")) {
            assertThrows(IllegalArgumentException::class.java) { store.extract(archive(name to 10)) { false } }
            assertFalse(staging.exists())
        }
        assertFalse(store.isReady())
    }
}
