package com.zalleno.dashboard.speech

import android.content.Context
import android.media.MediaFormat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

// Test helpers: an installed model of the expected sizes, and the platform's part for an audio file.

internal fun installModel(context: Context) {
    val directory = OfflineModelStore(context).directory.apply { mkdirs() }
    File(directory, ".ready").writeText(OfflineModelStore.SHA256)
    RandomAccessFile(File(directory, "model.int8.onnx"), "rw").use { it.setLength(227_330_205L) }
    RandomAccessFile(File(directory, "tokens.txt"), "rw").use { it.setLength(75_354L) }
}

internal fun tone(samples: Int) = ShortArray(samples) { if (it % 2 == 0) 10_000 else -10_000 }

/** Little-endian 16-bit PCM holding [samples], ready to read. */
internal fun pcm(vararg samples: Short): ByteBuffer =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }

/** Registers [samples] as 8 kHz mono 16-bit audio at [path], decoded 400 samples at a time. */
internal fun addAudio(path: String, samples: ShortArray, onBuffer: () -> Unit = {}) {
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/test", 8_000, 1), pcm(*samples).array())
    ShadowMediaCodec.addDecoder("audio/test", ShadowMediaCodec.CodecConfig(800, 800) { input, output ->
        onBuffer()
        output.put(input)
    })
}
