/*
 * Downloads a URL into a file of known size, resuming from the file's current length with HTTP
 * Range requests and retrying transient failures with capped backoff. Each attempt in transfer
 * opens a connection through the injected open function and publishes it in the volatile
 * connection field, so disconnect can abort it from another thread. It then checks the status,
 * Content-Range and Content-Length and streams the body into the file. An IOException leads to a
 * retry until maxAttempts or the six-hour deadline is reached. Cancellation is polled between
 * reads and during waits and surfaces as CancellationException.
 */
package com.zalleno.dashboard.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class ResumableDownload(
    private val open: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
    private val wait: (Long) -> Unit = { Thread.sleep(it) },
    private val maxAttempts: Int = 480
) {
    // Set only while an attempt is in flight, so a call to disconnect during the backoff wait has
    // no effect.
    @Volatile private var connection: HttpURLConnection? = null
    fun disconnect() {
        connection?.disconnect()
    }

    fun transfer(
        url: String, file: File, size: Long, cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit, waiting: (Int) -> Unit = {}
    ): Long {
        // Fails with IllegalArgumentException before the file is touched if size or maxAttempts is
        // not positive.
        require(size > 0 && maxAttempts > 0)
        // Overall limit for all attempts and waits together.
        val deadline = System.nanoTime() + TimeUnit.HOURS.toNanos(6)
        // A file longer than size cannot be a valid prefix, so it is deleted and the download
        // restarts from zero.
        if (file.length() > size) file.delete()
        repeat(maxAttempts) { attempt ->
            checkCancelled(cancelled, deadline)
            val offset = file.length()
            progress(offset, size)
            // An already complete file returns without any request; for example, size 1000 with a
            // file length of 1000 returns 1000.
            if (offset == size) return offset
            val http = open(url)
            connection = http
            try {
                // Redirects are not followed, so a 3xx response fails the 200/206 check below.
                http.instanceFollowRedirects = false
                http.connectTimeout = 15_000
                http.readTimeout = 30_000
                http.useCaches = false
                // Identity encoding keeps the byte offsets in Range and Content-Range equal to the
                // bytes on disk.
                http.setRequestProperty("Accept-Encoding", "identity")
                if (offset > 0) http.setRequestProperty("Range", "bytes=$offset-")
                val code = http.responseCode
                // These statuses become an IOException so the catch retries them; any other bad
                // code fails through require with IllegalArgumentException, which is not retried.
                if (code == 408 || code == 429 || code in 500..599) throw IOException("服务器暂不可用（$code）")
                require(code == 200 || code == 206) { "下载响应无效（$code），请稍后重试" }
                val ranged = code == 206
                if (ranged) {
                    val range = Regex("bytes (\\d+)-(\\d+)/(\\d+)").matchEntire(http.getHeaderField("Content-Range").orEmpty())
                    // The 206 must cover exactly offset through size-1 of size; for example,
                    // offset 400 and size 1000 need "bytes 400-999/1000".
                    require(range != null && range.groupValues[1].toLongOrNull() == offset &&
                        range.groupValues[2].toLongOrNull() == size - 1 && range.groupValues[3].toLongOrNull() == size
                    ) { "断点下载范围不符，请重新下载" }
                }
                val expected = if (ranged) size - offset else size
                require(http.contentLengthLong == -1L || http.contentLengthLong == expected) { "下载文件大小不符" }
                // A 200 carries the whole body, so counting restarts at 0 and the stream opens
                // without append, which truncates the partial file.
                var total = if (ranged) offset else 0L
                var lastReport = 0L
                http.inputStream.use { input ->
                    FileOutputStream(file, ranged).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            checkCancelled(cancelled, deadline)
                            val count = input.read(buffer)
                            if (count < 0) break
                            require(total + count <= size) { "下载文件超过预期大小" }
                            output.write(buffer, 0, count)
                            total += count
                            val now = System.currentTimeMillis()
                            // Progress is throttled to one report per 200 ms while reading; the
                            // exact final value is reported after the loop.
                            if (now - lastReport >= 200) { progress(total, size); lastReport = now }
                        }
                    }
                }
                checkCancelled(cancelled, deadline)
                // A short body becomes an IOException, so the next attempt resumes from the new
                // file length.
                if (total != size) throw IOException("下载中断，正在重试")
                progress(total, size)
                return total
            } catch (failure: IOException) {
                checkCancelled(cancelled, deadline)
                // The last attempt or a passed deadline rethrows the failure instead of waiting
                // again.
                if (attempt == maxAttempts - 1 || System.nanoTime() >= deadline) throw failure
                waiting(attempt + 1)
            } finally {
                http.disconnect()
                connection = null
            }
            // Exponential backoff capped at 15 s, waited in short slices so cancellation stays responsive.
            var remaining = minOf(15_000L, 1_000L shl attempt.coerceAtMost(4))
            while (remaining > 0) {
                checkCancelled(cancelled, deadline)
                val slice = minOf(250L, remaining)
                wait(slice)
                remaining -= slice
            }
        }
        throw IOException("下载失败，请重试")
    }

    private fun checkCancelled(cancelled: () -> Boolean, deadline: Long) {
        if (cancelled()) throw CancellationException()
        if (System.nanoTime() >= deadline) throw IOException("下载等待已超时，请重试以继续下载")
    }
}
