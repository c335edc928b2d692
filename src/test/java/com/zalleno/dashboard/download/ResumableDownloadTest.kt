/*
 * Tests ResumableDownload.transfer against a local HttpServer whose handler records each Range
 * header and answers with the next reply queued in order, so each test scripts the server. The
 * bytes already in the partial file decide the range requested, and an expected total of 1000
 * bytes is passed in. The wait lambda is injected, so backoff takes no real time.
 */
package com.zalleno.dashboard.download

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ResumableDownloadTest {
    private val body = ByteArray(1000) { it.toByte() }
    private val replies = ArrayDeque<(HttpExchange) -> Unit>()
    private val ranges = mutableListOf<String?>()
    /**
     * A stalled reply blocks on release; stop counts it down so that a waiting handler cannot keep
     * the server from stopping.
     */
    private val release = CountDownLatch(1)
    private val file = File.createTempFile("model", ".partial")
    /**
     * Port 0 lets the system choose a free port, which download reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            ranges += exchange.requestHeaders.getFirst("Range")
            // A request with no reply queued makes removeFirst throw inside the handler.
            replies.removeFirst()(exchange)
            exchange.close()
        }
        start()
    }

    @After
    fun stop() {
        release.countDown()
        server.stop(0)
        file.delete()
    }

    /**
     * A length of -1 sends no body at all, while 0 would mean a chunked body of any length.
     */
    private fun reply(code: Int, data: ByteArray = ByteArray(0), range: String? = null): (HttpExchange) -> Unit = {
        range?.let { value -> it.responseHeaders.add("Content-Range", value) }
        it.sendResponseHeaders(code, if (data.isEmpty()) -1 else data.size.toLong())
        it.responseBody.write(data)
    }

    private fun download(
        download: ResumableDownload = ResumableDownload(wait = {}),
        cancelled: () -> Boolean = { false },
        progress: (Long, Long) -> Unit = { _, _ -> },
        waiting: (Int) -> Unit = {},
    ) = download.transfer("http://127.0.0.1:${server.address.port}/model.zip", file, 1000, cancelled, progress, waiting)

    @Test
    fun resumesByRangeAndRewritesOnAFullResponse() {
        file.writeBytes(body.copyOf(400))
        replies += reply(206, body.copyOfRange(400, 1000), "bytes 400-999/1000")
        // With 400 bytes on disk, the request asks for bytes=400-, and the 600 bytes of the 206
        // reply are appended to make 1000.
        assertEquals(1000L, download())
        assertArrayEquals(body, file.readBytes())
        // A server that ignores the range resends everything, which replaces the partial bytes.
        file.writeBytes(ByteArray(400) { 7 })
        replies += reply(200, body)
        assertEquals(1000L, download())
        assertArrayEquals(body, file.readBytes())
        // Both runs started with 400 bytes on disk, so both asked for the same range.
        assertEquals(listOf("bytes=400-", "bytes=400-"), ranges)
    }

    @Test
    fun retriesAServerErrorAfterBackoff() {
        val waits = mutableListOf<Long>()
        val attempts = mutableListOf<Int>()
        replies += reply(503)
        replies += reply(200, body)
        // One 503 and then success: waiting is told attempt 1, and the injected waits add up to
        // 1000.
        download(ResumableDownload(wait = { waits += it }), waiting = { attempts += it })
        assertArrayEquals(body, file.readBytes())
        assertEquals(listOf(1), attempts)
        assertEquals(1000L, waits.sum())
    }

    @Test
    fun refusesOtherStatusesAndMismatchedRanges() {
        replies += reply(404)
        // A 404 fails with a message that carries the status.
        assertEquals("下载响应无效（404），请稍后重试", assertThrows(IllegalArgumentException::class.java) { download() }.message)
        file.writeBytes(body.copyOf(400))
        // This Content-Range starts at 0, not at the 400 bytes already held, so the reply is
        // refused.
        replies += reply(206, body.copyOfRange(400, 1000), "bytes 0-999/1000")
        assertEquals("断点下载范围不符，请重新下载", assertThrows(IllegalArgumentException::class.java) { download() }.message)
    }

    @Test
    fun cancelDuringAReadStopsWithoutRetrying() {
        // The reply promises 1000 bytes, sends 400 and then stalls until release.
        replies += {
            it.sendResponseHeaders(200, 1000)
            it.responseBody.apply { write(body, 0, 400); flush() }
            release.await()
        }
        val cancelled = AtomicBoolean()
        // The server ends the response early once cancelled, which would otherwise be retried.
        assertThrows(CancellationException::class.java) {
            // The first progress above zero starts a thread that sets cancelled and then lets the
            // server end the short response.
            download(cancelled = cancelled::get, progress = { current, _ ->
                if (current > 0) Thread { cancelled.set(true); release.countDown() }.start()
            })
        }
        // Only one request reached the server.
        assertEquals(1, ranges.size)
    }
}
