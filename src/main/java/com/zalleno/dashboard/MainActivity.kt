/*
 * Hosts the dashboard page in a WebView and lets that page drive offline speech work through a
 * JavaScript bridge. Every bridge call is first moved to the UI thread and dropped unless the
 * shown page passes TrustedPage. Long tasks run on a new thread through work, and results reach
 * the page through report. Transcription takes two steps: transcribe opens the system picker, then
 * onActivityResult copies the chosen audio to a cache file and runs the engine on it.
 */
package com.zalleno.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalleno.dashboard.speech.OfflineModelStore
import com.zalleno.dashboard.speech.OfflineSpeechEngine
import java.io.File
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var store: OfflineModelStore
    // Read by the running job's cancelled lambda; cleared when a job starts.
    @Volatile private var cancelled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = OfflineModelStore(this)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // The request form of this call hands its URL on to this one.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = !TrustedPage.allows(url)
        }
        // The page sees Bridge as the global OfflineSpeech object, and each of its methods goes
        // through trusted.
        web.addJavascriptInterface(Bridge(), "OfflineSpeech")
        setContentView(web)
        web.loadUrl(TrustedPage.ORIGIN)
    }

    inner class Bridge {
        @JavascriptInterface
        fun installModel() = trusted {
            work {
                store.install({ cancelled }, { report("progress", it) }, { report("waiting", it) })
                // report turns a null value into its toString form, so the page receives
                // onOfflineSpeech("installed", null).
                report("installed", null)
            }
        }

        @JavascriptInterface
        fun transcribe() = trusted {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("audio/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(pick, PICK_AUDIO)
        }

        // The download is ended off the UI thread, since closing a connection may touch the network.
        @JavascriptInterface
        fun cancel() = trusted { cancelled = true; Thread(store::disconnect).start() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A result for another request, a cancelled picker or a result with no URI starts no job.
        if (requestCode != PICK_AUDIO || resultCode != RESULT_OK || uri == null) return
        work {
            val file = File(cacheDir, "picked-audio")
            try {
                // If the resolver gives a null stream, the !! throws and work reports it as an
                // error; finally still deletes the copy.
                contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                report("text", OfflineSpeechEngine(this).transcribe(file, { cancelled }, { report("progress", it) }))
            } finally {
                file.delete()
            }
        }
    }

    // Bridge calls arrive on a background thread; the page's address is read on the UI thread.
    private fun trusted(action: () -> Unit) = runOnUiThread { if (TrustedPage.allows(web.url)) action() }

    private fun work(job: () -> Unit) {
        // All jobs share one flag, so it is reset before the thread starts; otherwise a cancel
        // left over from an earlier job would stop this one at once.
        cancelled = false
        Thread {
            try {
                job()
            } catch (error: Exception) {
                // An exception that has no message, such as the CancellationException in the
                // tests, is reported by its simple class name.
                report("error", error.message ?: error.javaClass.simpleName)
            }
        }.start()
    }

    private fun report(kind: String, value: Any?) {
        // Strings are JSON-quoted so that quotes and newlines survive as a JavaScript literal,
        // e.g. "a\nb" in Kotlin arrives as "a\\nb". Other values, such as progress numbers, go in
        // through toString.
        val quoted = if (value is String) JSONObject.quote(value) else value.toString()
        runOnUiThread { web.evaluateJavascript("onOfflineSpeech(${JSONObject.quote(kind)}, $quoted)", null) }
    }

    private companion object {
        const val PICK_AUDIO = 1
    }
}
