/*
 * Checks what MainActivity sends back to the page after each bridge call. Audio jobs finish on
 * their own threads and post their script to the main looper, so awaitPage keeps idling that
 * looper until a final call shows up. pick registers fake decoded audio at the path where
 * onActivityResult writes its copy, then answers the picker request with a one-byte file.
 */
package com.zalleno.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.zalleno.dashboard.speech.OfflineModelStore
import com.zalleno.dashboard.speech.addAudio
import com.zalleno.dashboard.speech.installModel
import com.zalleno.dashboard.speech.tone
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Starts MainActivity in Robolectric and drives its bridge as the trusted page does.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs onCreate, so the WebView and its bridge exist before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity).contentView as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("OfflineSpeech") as MainActivity.Bridge

    /** Runs the UI thread until the page is called with anything but progress, and returns that call. */
    private fun awaitPage(): String {
        // 6,000 rounds of 10 ms give a background job about a minute before the test fails.
        repeat(6_000) {
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(web).lastEvaluatedJavascript
            // Progress calls come before the result, so the first script that is not a progress
            // call is taken as the outcome.
            if (script != null && !script.startsWith("onOfflineSpeech(\"progress\"")) return script
            Thread.sleep(10)
        }
        throw AssertionError("The page got no result")
    }

    private fun pick(samples: ShortArray, onBuffer: () -> Unit = {}) {
        // The copy of the picked bytes lands on this path, which is the file handed to the engine,
        // so the registered samples are what gets decoded.
        addAudio(File(activity.cacheDir, "picked-audio").absolutePath, samples, onBuffer)
        val picked = File(activity.filesDir, "voice.m4a").apply { writeBytes(byteArrayOf(1)) }
        bridge.transcribe()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Sending RESULT_OK with the file's URI runs onActivityResult the way the real picker
        // would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
    }

    @Test
    @Suppress("DEPRECATION")
    fun opensTheDashboardAndBlocksOtherPages() {
        assertEquals(TrustedPage.ORIGIN, web.url)
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, "https://dashboard.example/reports"))
        // A host that only starts with the dashboard's name is blocked.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://dashboard.example.evil/"))
        web.loadUrl("https://dashboard.example.evil/")
        // Once the view shows an untrusted address, trusted drops the call and no picker starts.
        bridge.transcribe()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun installModelReportsTheChecksumError() {
        val archive = File(activity.filesDir, "offline-speech/${OfflineModelStore.MODEL}.zip.partial")
        archive.parentFile!!.mkdirs()
        // A zero-filled partial archive of this length is placed in the store's folder before
        // installModel is called.
        RandomAccessFile(archive, "rw").use { it.setLength(208_507_379L) }
        bridge.installModel()
        assertEquals("onOfflineSpeech(\"error\", \"模型校验失败，请重新下载。\")", awaitPage())
        assertFalse(archive.exists())
    }

    @Test
    fun transcribeReportsEachPartOfThePickedFile() {
        installModel(activity)
        // At 8 kHz the first part is 16,000 tone plus 4,000 silent samples, 20,000 / 8,000 = 2.50
        // s, so the gap stays with it; the second part is 8,000 samples = 1.00 s.
        pick(tone(16_000) + ShortArray(4_000) + tone(8_000))
        assertEquals("onOfflineSpeech(\"text\", \"2.50 秒\\n1.00 秒\")", awaitPage())
        // The finally block in onActivityResult has removed the cache copy.
        assertFalse(File(activity.cacheDir, "picked-audio").exists())
    }

    @Test
    fun cancelStopsARunningTranscription() {
        installModel(activity)
        val started = CountDownLatch(1)
        val resume = CountDownLatch(1)
        // The decoder callback signals started and then blocks on resume, which holds the job
        // mid-transcription while cancel is called.
        pick(tone(8_000)) { started.countDown(); resume.await() }
        started.await()
        bridge.cancel()
        resume.countDown()
        // The cancellation surfaces without a message, so work reports the class name.
        assertEquals("onOfflineSpeech(\"error\", \"CancellationException\")", awaitPage())
    }
}
