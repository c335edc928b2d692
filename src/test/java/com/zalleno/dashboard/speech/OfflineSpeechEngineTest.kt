/*
 * Runs OfflineSpeechEngine.transcribe on fake decoded audio registered for a temp file. The
 * recognizer's text is the length of each part in seconds.
 */
package com.zalleno.dashboard.speech

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineSpeechEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun transcribe(samples: ShortArray, content: ByteArray = byteArrayOf(1)): String {
        val file = File.createTempFile("voice", ".m4a", context.cacheDir).apply { writeBytes(content) }
        addAudio(file.absolutePath, samples)
        return OfflineSpeechEngine(context).transcribe(file)
    }

    @Test
    fun cutsEveryTwentySecondsAndSkipsSilentParts() {
        installModel(context)
        // 200,000 samples at 8 kHz is 25 s, which is cut into 20 s and 5 s. 16,000 zero samples
        // give no part and an empty string.
        assertEquals("20.00 秒\n5.00 秒", transcribe(tone(200_000)))
        assertEquals("", transcribe(ShortArray(16_000)))
    }

    @Test
    fun refusesAnEmptyFileAndAMissingModel() {
        // With no installModel, the model check fails.
        assertEquals("请先安装中文离线模型。", assertThrows(IllegalStateException::class.java) { transcribe(tone(800)) }.message)
        installModel(context)
        // An empty file is refused even though audio is registered at its path.
        assertEquals("Invalid audio file", assertThrows(IllegalArgumentException::class.java) { transcribe(tone(800), ByteArray(0)) }.message)
    }
}
