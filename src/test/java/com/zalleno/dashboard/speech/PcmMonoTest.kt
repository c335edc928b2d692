/*
 * Checks PcmMono.convert, which turns interleaved little-endian PCM frames into mono 16-bit
 * samples.
 */
package com.zalleno.dashboard.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PcmMonoTest {
    private fun shorts(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        .let { buffer -> ShortArray(buffer.remaining()).also { buffer.get(it) } }

    @Test
    fun averagesChannelsOfSixteenBitFrames() {
        // Frames (1000, 3000) and (-100, -200) average to 2000 and -150.
        assertArrayEquals(shortArrayOf(2000, -150), shorts(PcmMono.convert(pcm(1000, 3000, -100, -200), 2, false)))
    }

    @Test
    fun scalesAndClampsFloatSamples() {
        val input = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).apply { putFloat(0.5f); putFloat(2f); putFloat(-3f); flip() }
        // 0.5 becomes 16383, and 2 and -3 clamp to 32767 and -32768.
        assertArrayEquals(shortArrayOf(16383, 32767, -32768), shorts(PcmMono.convert(input, 1, true)))
    }

    @Test
    fun refusesIncompleteFramesAndChannelCounts() {
        // Three samples do not fill whole two-channel frames, and nine channels are refused even
        // though nine samples make one frame.
        assertThrows(IllegalArgumentException::class.java) { PcmMono.convert(pcm(1, 2, 3), 2, false) }
        assertThrows(IllegalArgumentException::class.java) { PcmMono.convert(pcm(1, 2, 3, 4, 5, 6, 7, 8, 9), 9, false) }
    }
}
