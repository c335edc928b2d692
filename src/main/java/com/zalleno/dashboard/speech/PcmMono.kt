/*
 * Downmixes interleaved little-endian PCM frames, either 16-bit integer or 32-bit float, into mono
 * 16-bit little-endian bytes by averaging the channels.
 */
package com.zalleno.dashboard.speech

import java.nio.ByteBuffer
import java.nio.ByteOrder

object PcmMono {
    fun convert(input: ByteBuffer, channels: Int, floatPcm: Boolean): ByteArray {
        require(channels in 1..8)
        val bytes = if (floatPcm) 4 else 2
        require(input.remaining() % (channels * bytes) == 0) { "Incomplete PCM frame" }
        input.order(ByteOrder.LITTLE_ENDIAN)
        val frames = input.remaining() / (channels * bytes)
        val output = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) {
            var mixed = 0.0
            // Float samples are scaled by 32767, and the average is clamped to the 16-bit range;
            // for example, stereo 1000 and -3000 give -1000.
            repeat(channels) { mixed += if (floatPcm) input.float.toDouble() * 32767.0 else input.short.toDouble() }
            output.putShort((mixed / channels).toInt().coerceIn(-32768, 32767).toShort())
        }
        return output.array()
    }
}
