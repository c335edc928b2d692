// Stand-in for the sherpa-onnx offline recognizer, which no registry here serves and whose real
// recognizer is native code needing a model of over 200 MB. It holds only the members that
// OfflineSpeechEngine calls and recognizes no speech: a stream's text is its audio's length in
// seconds, computed from the samples and rate that the stream was given.
package com.k2fsa.sherpa.onnx

import java.util.Locale

class OfflineParaformerModelConfig(val model: String)

class OfflineModelConfig(
    val paraformer: OfflineParaformerModelConfig,
    val tokens: String,
    val modelType: String,
    val numThreads: Int,
    val debug: Boolean,
    val provider: String,
)

class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var seconds = 0.0
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        seconds += samples.size.toDouble() / sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.text = String.format(Locale.ROOT, "%.2f 秒", stream.seconds)
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
