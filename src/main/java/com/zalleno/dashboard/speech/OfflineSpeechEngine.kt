/*
 * Transcribes a recorded audio file of at most about five minutes into text, fully on the device.
 * MediaExtractor reads compressed samples from the first audio track, MediaCodec decodes them,
 * PcmMono mixes each decoded chunk down to mono, and the samples are buffered as floats. The
 * buffer is passed to a Paraformer OfflineRecognizer whenever it fills, after a pause, on a format
 * change and at the end of the stream. The recognized pieces are joined with line breaks. The
 * caller's cancel callback is polled between stages, and the progress callback gets fractions of
 * the track duration.
 */
package com.zalleno.dashboard.speech

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max

class OfflineSpeechEngine(private val context: Context) {
    @Throws(IOException::class)
    fun transcribe(
        file: File,
        cancelled: () -> Boolean = { false },
        progress: (Double) -> Unit = {},
    ): String {
        // Polled between every costly stage, so cancellation surfaces as a thrown
        // CancellationException rather than a return value.
        fun checkCancel() { if (cancelled()) throw CancellationException() }
        // Accepts files from 1 byte up to 104,857,600 bytes (100 MiB); an empty or missing file
        // fails here before any model is loaded.
        require(file.isFile && file.length() in 1..104_857_600L) { "Invalid audio file" }
        checkCancel()
        progress(0.0)
        val store = OfflineModelStore(context)
        check(store.isReady()) { "请先安装中文离线模型。" }
        // The recognizer loads the int8 model and tokens from the store directory and is released
        // in the outermost finally, so every exit path below frees it.
        val recognizer = OfflineRecognizer(config = OfflineRecognizerConfig(
            modelConfig = OfflineModelConfig(
                paraformer = OfflineParaformerModelConfig(File(store.directory, "model.int8.onnx").absolutePath),
                tokens = File(store.directory, "tokens.txt").absolutePath,
                modelType = "paraformer",
                numThreads = 2,
                debug = false,
                provider = "cpu",
            ),
        ))
        try {
            checkCancel()
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(file.absolutePath)
                // Picks the first track whose MIME type starts with audio/, so video files with a
                // sound track also work.
                val track = (0 until extractor.trackCount).firstOrNull { index ->
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: throw IllegalArgumentException("No audio track")
                extractor.selectTrack(track)
                val sourceFormat = extractor.getTrackFormat(track)
                val durationUs = if (sourceFormat.containsKey(MediaFormat.KEY_DURATION)) sourceFormat.getLong(MediaFormat.KEY_DURATION) else 0L
                require(durationUs <= 310_000_000L) { "Audio exceeds five minutes" }
                val decoder = MediaCodec.createDecoderByType(sourceFormat.getString(MediaFormat.KEY_MIME)!!)
                // Set only on the normal return path, so the finally block stops and releases the
                // decoder just when an exception left it open.
                var decoderClosed = false
                try {
                    decoder.configure(sourceFormat, null, null, 0)
                    decoder.start()
                    var sampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    require(sampleRate in 8_000..192_000)
                    var channels = sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    var lastDecoderActivity = System.nanoTime()
                    // Segments hold up to 20 seconds of mono samples.
                    val segmentSamples = sampleRate * 20
                    val info = MediaCodec.BufferInfo()
                    val parts = mutableListOf<String>()
                    var pcm = FloatArray(segmentSamples)
                    var used = 0
                    var silentSamples = 0
                    var segmentPeak = 0f
                    var inputDone = false
                    var outputDone = false
                    var outputFloat = false
                    var lastReported = -1.0
                    // Recognizes the first used samples in a fresh stream and adds trimmed
                    // non-empty text to parts. It always resets the buffer counters, even when the
                    // segment is skipped as too quiet.
                    fun decodeSegment() {
                        checkCancel()
                        // Segments that never rise above the noise floor are skipped.
                        if (used > 0 && segmentPeak > 0.01f) {
                            val stream = recognizer.createStream()
                            try {
                                stream.acceptWaveform(pcm.copyOf(used), sampleRate)
                                recognizer.decode(stream)
                                lastDecoderActivity = System.nanoTime()
                                checkCancel()
                                recognizer.getResult(stream).text.trim().takeIf { it.isNotEmpty() }?.let(parts::add)
                            } finally {
                                stream.release()
                            }
                        }
                        used = 0
                        silentSamples = 0
                        segmentPeak = 0f
                    }
                    while (!outputDone) {
                        checkCancel()
                        // Watchdog: fails after 30 seconds without a decoder output buffer or a
                        // finished recognition.
                        check(System.nanoTime() - lastDecoderActivity < 30_000_000_000L) { "Audio decoder stalled" }
                        if (!inputDone) {
                            // Timeouts are in microseconds, so each wait is 10 ms and the loop
                            // keeps polling for cancellation.
                            val inputIndex = decoder.dequeueInputBuffer(10_000)
                            if (inputIndex >= 0) {
                                val inputBuffer = decoder.getInputBuffer(inputIndex)!!
                                val size = extractor.readSampleData(inputBuffer, 0)
                                if (size >= 0) {
                                    decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                                    extractor.advance()
                                } else {
                                    // An empty buffer flagged END_OF_STREAM tells the codec that
                                    // no more input follows; the loop ends only once that flag
                                    // comes back on an output buffer.
                                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                }
                            }
                        }
                        val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
                        // Buffered samples belong to the old sample rate, so they are recognized
                        // before the rate, channel count and buffer size change. The encoding
                        // defaults to 16-bit when the key is absent.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            val outputFormat = decoder.outputFormat
                            if (used > 0) decodeSegment()
                            sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            require(sampleRate in 8_000..192_000)
                            pcm = FloatArray(sampleRate * 20)
                            val encoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                            require(encoding == AudioFormat.ENCODING_PCM_16BIT || encoding == AudioFormat.ENCODING_PCM_FLOAT) { "Unsupported PCM encoding" }
                            outputFloat = encoding == AudioFormat.ENCODING_PCM_FLOAT
                            continue
                        }
                        // Other negative codes, such as try-again-later, simply loop back to poll
                        // again.
                        if (outputIndex < 0) continue
                        lastDecoderActivity = System.nanoTime()
                        try {
                            if (info.size > 0) {
                                require(info.presentationTimeUs <= 310_000_000L) { "Audio exceeds five minutes" }
                                // The slice exposes only the valid bytes from info.offset to
                                // offset + size, so PcmMono sees whole frames starting at position
                                // 0.
                                val out = decoder.getOutputBuffer(outputIndex)!!.apply { position(info.offset); limit(info.offset + info.size) }.slice()
                                val source = ByteBuffer.wrap(PcmMono.convert(out, channels, outputFloat)).order(ByteOrder.LITTLE_ENDIAN)
                                var chunkPeak = 0f
                                while (source.remaining() >= 2) {
                                    // PcmMono returns 16-bit values; dividing by 32768 maps them
                                    // into [-1, 1).
                                    val sample = source.short / 32768f
                                    pcm[used++] = sample
                                    val magnitude = abs(sample)
                                    segmentPeak = max(segmentPeak, magnitude)
                                    chunkPeak = max(chunkPeak, magnitude)
                                    if (used == pcm.size) decodeSegment()
                                }
                                // Silence is counted per chunk: a chunk whose loudest sample is
                                // under 0.005 adds its sample count (bytes / 2), and any louder
                                // chunk resets the count to zero.
                                silentSamples = if (chunkPeak < 0.005f) silentSamples + source.capacity() / 2 else 0
                                // Split at half a second of near silence once two seconds are buffered.
                                if (used >= sampleRate * 2 && silentSamples >= sampleRate / 2) decodeSegment()
                                // The fraction is capped at 0.99 so that 1.0 is reported only
                                // after the final segment. Because lastReported starts at -1, the
                                // first chunk always reports, and after that only steps of at
                                // least 0.02 do.
                                val fraction = if (durationUs > 0) (info.presentationTimeUs.toDouble() / durationUs).coerceIn(0.0, 0.99) else 0.0
                                if (fraction - lastReported >= 0.02) {
                                    progress(fraction)
                                    lastReported = fraction
                                }
                            }
                            outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        } finally {
                            // Returns the buffer to the codec even if conversion or recognition
                            // throws.
                            decoder.releaseOutputBuffer(outputIndex, false)
                        }
                    }
                    checkCancel()
                    // Flushes whatever remains after end of stream, including a final segment
                    // shorter than two seconds.
                    decodeSegment()
                    progress(1.0)
                    val combined = parts.joinToString("\n")
                    try { decoder.stop() } catch (_: Exception) {}
                    decoder.release()
                    decoderClosed = true
                    return combined
                } finally {
                    if (!decoderClosed) {
                        try { decoder.stop() } catch (_: Exception) {}
                        decoder.release()
                    }
                }
            } finally {
                extractor.release()
            }
        } finally {
            recognizer.release()
        }
    }
}
