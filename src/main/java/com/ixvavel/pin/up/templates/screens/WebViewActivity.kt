/*
 * Hosts a single WebView screen: onCreate wires insets, helper objects, the first page, a
 * blob-capturing script, a download-complete receiver, the JS bridges and the back handler. Page
 * state is kept in two layers: a marshalled Chromium bundle in cacheDir, written on every onPause
 * and onSaveInstanceState, and the current URL in the instance-state Bundle. restoreOrLoadUrl
 * tries those layers in that order before falling back to the launch Intent. System results for
 * the file picker and its permission request return through onActivityResult and
 * onRequestPermissionsResult and go to the shared FileChooser, while downloads are enqueued with
 * DownloadManager.
 */
package com.ixvavel.pin.up.templates.screens

import android.app.ComponentCaller
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcel
import android.util.Log
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.webview.back.WebViewBackHandler
import bridge.PrintJsInterface
import bridge.WebDownloadListener
import callback.CallbackFactory
import chooser.FileChooser
import app.webview.ActivityWebViewClient
import app.webview.WebChromeDelegate
import app.configurator.Configurator
import com.ixvavel.pin.up.templates.databinding.ActivityWebViewBinding
import app.reporting.DownloadHandler
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import js.JavaScriptEvaluator
import app.logging.AppLogger
import app.callback.CallbackFunction
import app.web.DownloadCompleteReceiver
import app.web.JsBridge
import app.web.UrlRouter
import app.web.WebLog

class WebViewActivity : AppCompatActivity() {

    // Unique ID for this WebView session (for logging)
    val sessionId = UUID.randomUUID().toString().take(8)

    // Inflates layout via ViewBinding
    private val binding: ActivityWebViewBinding by lazy { ActivityWebViewBinding.inflate(layoutInflater) }

    /**
     * Assigned from the binding in onCreate before restoreOrLoadUrl loads into it;
     * saveWebViewState checks isInitialized because it can run from lifecycle callbacks.
     */
    lateinit var webView: WebView

    /**
     * Nullable so onDestroy only unregisters a receiver that onCreate actually created.
     */
    private var downloadReceiver: DownloadCompleteReceiver? = null
    lateinit var configurator: Configurator

    // Utilities
    lateinit var javaScriptEvaluator: JavaScriptEvaluator
    lateinit var downloadHandler: DownloadHandler
    lateinit var urlRouter: UrlRouter
    lateinit var fileChooser: FileChooser

    /**
     * Set by onNewIntent when the incoming Intent carries data and cleared by onResume, so it
     * reads true only between those two callbacks.
     */
    var returnedFromPayment = false

    companion object {
        const val NO_FLAGS = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.log(
            "[WEB][", sessionId, "][WebViewActivity][LIFECYCLE] ",
            "onCreate(saved=${savedInstanceState != null})", "WebViewActivity"
        )
        setContentView(binding.root)

        // Pads top and bottom by the system bar sizes while keeping the view's own left and right
        // padding; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
            insets
        }

        // Must come before restoreOrLoadUrl and the script injection, since both use webView.
        webView = binding.webView

        // Initialize utilities once
        downloadHandler = DownloadHandler(this, sessionId)
        fileChooser = FileChooser(
            activity = this,
            logTag = sessionId
        )
        urlRouter = UrlRouter(
            this,
            downloadHandler,
            CallbackFactory(),
            sessionId
        )

        // Restore previous state or load URL
        restoreOrLoadUrl(savedInstanceState)

        // Inject Blob interceptor (if supported by AndroidX WebKit)
        injectInterceptBlobCreateObjectUrl()

        // Register download complete receiver
        downloadReceiver = DownloadCompleteReceiver(
            sessionId,
            CallbackFunction(4, this),
        )
        // The receiver matches DownloadManager's completion broadcast, which also covers downloads
        // queued by startDownload, and stays registered until onDestroy.
        registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_NOT_EXPORTED,
        )

        // Configure WebView
        configureWebView()

        // Passing this as the LifecycleOwner ties the back callback to the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, WebViewBackHandler(this))
    }


    /**
     * Tries three sources in order: the Chromium state on disk (only when the activity is being
     * recreated), the URL saved in the Bundle, then the "url" extra. On a first launch
     * savedInstanceState is null, so even an existing state file is ignored and the extra is
     * loaded.
     */
    private fun restoreOrLoadUrl(savedInstanceState: Bundle?) {
        // Try Chromium internal state restore
        if (savedInstanceState != null && restoreWebViewState()) {
            Log.i(
                "WebViewActivity", "[WEB][$sessionId][WebViewActivity][STATE] restore from disk"
            )
            return
        }

        // Fallback: restore URL from Bundle
        val savedUrl = savedInstanceState?.getString("webview_url")
        // A missing or blank saved URL falls through to the Intent extra.
        if (!savedUrl.isNullOrBlank()) {
            AppLogger.log("[WEB][", sessionId, "][WebViewActivity][STATE] ", "restore url=$savedUrl", "WebViewActivity")
            webView.loadUrl(savedUrl)
            return
        }

        // Fallback: load URL from Intent extras
        val extraUrl = intent.extras?.getString("url")
        // With no extra the WebView stays empty and only a warning is logged.
        if (extraUrl != null) {
            AppLogger.log("[WEB][", sessionId, "][WebViewActivity][LOAD_URL] ", extraUrl, "WebViewActivity")
            webView.loadUrl(extraUrl)
        } else {
            WebLog.logWarning(sessionId, "WebViewActivity", "LOAD_URL", "no extra 'url'", null)
        }
    }

    private fun injectInterceptBlobCreateObjectUrl() {
        Log.i("JsInjectors", "[WEB][$sessionId][JsInjectors][INJECT] injectInterceptBlobCreateObjectUrl()")
        // The script wraps URL.createObjectURL to remember each object under its blob URL in
        // window.__blobStore, so later code can still reach the object by URL. revokeObjectURL
        // deletes the entry only after 15000 ms, so a blob revoked right after a click stays
        // readable for 15 seconds. The __blobStoreInstalled guard stops a second run from wrapping
        // the already wrapped functions.
        val injectInterceptBlobCreateObjectUrl = """
            (function () {
              if (window.__blobStoreInstalled) return;
              window.__blobStoreInstalled = true;
              window.__blobStore = window.__blobStore || {};
              var originalCreate = URL.createObjectURL;
              var originalRevoke = URL.revokeObjectURL;
              URL.createObjectURL = function (obj) {
                var url = originalCreate.call(URL, obj);
                try { window.__blobStore[url] = obj; } catch (e) {}
                return url;
              };
              URL.revokeObjectURL = function (url) {
                setTimeout(function () {
                  try { delete window.__blobStore[url]; } catch (e) {}
                }, 15000);
                return originalRevoke.call(URL, url);
              };
            })();
        """.trimIndent()
        // Document-start registration runs the script at the start of later pages for every origin
        // ("*"); the direct evaluateJavascript covers the page already loading, and the guard
        // makes running both harmless.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(
                webView, injectInterceptBlobCreateObjectUrl, setOf("*")
            )
        }
        webView.evaluateJavascript(injectInterceptBlobCreateObjectUrl,null)
    }

    private fun configureWebView() {
        Log.i("WebViewActivity", "[WEB][$sessionId][WebViewActivity][CONFIG] configureWebView()")
        // The bridge objects are exposed to page scripts as window.Android and
        // window.AndroidPrint.
        webView.addJavascriptInterface(JsBridge(this, downloadHandler, sessionId), "Android")
        webView.addJavascriptInterface(PrintJsInterface(this), "AndroidPrint")
        configurator = Configurator(
            webView = webView, activityClient = ActivityWebViewClient(1, this), chromeDelegate = WebChromeDelegate(1, this), tag = sessionId
        )
        configurator?.bind(webView)
        // Downloads started by the page go through WebDownloadListener, which holds the activity
        // reference.
        webView.setDownloadListener(WebDownloadListener(this))
        // Reference to JavaScriptEvaluator (JS helper)
        javaScriptEvaluator = JavaScriptEvaluator(webView)
    }

    override fun onResume() {
        super.onResume()
        Log.i("WebViewActivity", "[WEB][$sessionId][WebViewActivity][LIFECYCLE] onResume()")
        // Resumes the WebView that onPause paused, then clears the payment flag set by any
        // onNewIntent of this return.
        webView.onResume()
        returnedFromPayment = false
    }

    override fun onPause() {
        super.onPause()
        Log.i("WebViewActivity", "[WEB][$sessionId][WebViewActivity][LIFECYCLE] onPause()")
        // State is written before the WebView is paused, so the disk copy matches the last page
        // shown if the process is later killed.
        saveWebViewState()
        webView.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val chooser = fileChooser
        // Only request 1001 belongs to the file chooser; other codes end after super.
        if (requestCode != 1001) {
            return
        }
        // Collect picked URIs: multiple selection via ClipData, single via data
        val uris: Array<Uri>? = if (resultCode == RESULT_OK && data != null) {
            val clipData = data.clipData
            if (clipData != null) {
                Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
            } else if (data.data != null) {
                arrayOf(data.data!!)
            } else {
                null
            }
        } else {
            null
        }
        AppLogger.log(
            "[WEB][", chooser.logTag, "][FileChooser][RESULT] ",
            "resultCode=$resultCode uris=${uris?.size ?: 0}", "FileChooser"
        )
        chooser.pendingCallback?.onReceiveValue(uris)
        // Clearing the callback means each chooser request is answered once; a later result with
        // no pending callback does nothing because of the safe call.
        chooser.pendingCallback = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val chooser = fileChooser
        if (requestCode != 2001) {
            return
        }
        // all() is true for an empty array, so a result carrying no grants counts as granted and
        // opens the picker.
        val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        AppLogger.log("[WEB][", chooser.logTag, "][FileChooser][PERMISSION_RESULT] ", "granted=$granted", "FileChooser")
        if (granted) {
            chooser.openPicker()
            return
        }
        // On denial a short toast appears on the chooser's activity and the pending callback is
        // left as it is.
        Toast.makeText(
            chooser.activity,
            "Разрешение на доступ к фото отклонено",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onNewIntent(intent: Intent, caller: ComponentCaller) {
        // Delegates to the one-argument overload, then setIntent makes later reads of intent see
        // this Intent instead of the launch one.
        onNewIntent(intent)
        setIntent(intent)
        // Any Intent with data is treated as a return from payment.
        if (intent.data != null) {
            returnedFromPayment = true
            WebLog.logWarning(sessionId, "WebViewActivity", "NEW_INTENT", "returned from payment data=${intent.data}", null)
        } else {
            Log.i("WebViewActivity", "[WEB][$sessionId][WebViewActivity][NEW_INTENT] intent without data")
        }
    }


    /**
     * Store WebView state on disk for later restore.
     *
     * State is stored in an app-private file in cache directory.
     * On recreation, restoreWebViewState() reads it back.
     */
    private fun saveWebViewState() {
        // Every failure is caught and logged, so saving never throws out of a lifecycle callback.
        try {
            if (!this::webView.isInitialized) return
            val state = Bundle()
            val result = webView.saveState(state)
            // A null result from saveState means nothing was saved and the previous file stays as
            // it was.
            if (result != null) {
                val parcel = Parcel.obtain()
                try {
                    // The Bundle is marshalled into raw Parcel bytes, and the file is overwritten
                    // on each save.
                    parcel.writeBundle(state)
                    val stateFile = File(cacheDir, "webview_chromium_state.bin")
                    val bytes = parcel.marshall()
                    FileOutputStream(stateFile).use { out -> out.write(bytes) }
                } finally {
                    // Recycling in finally returns the Parcel on both the success path and the
                    // error path.
                    parcel.recycle()
                }
            }
        } catch (e: Exception) {
            WebLog.logWarning(sessionId, "WebViewActivity", "STATE", "disk save failed: ${e.message}", null)
        }
    }

    /**
     * Attempt to restore WebView Chromium state from disk.
     *
     * Returns:
     * - true if state was successfully restored
     * - false if file missing, corrupted, or restoreState failed
     *
     * Caller must invoke webView.loadUrl() fallback if this returns false.
     *
     * @return true if state restored
     */
    private fun restoreWebViewState(): Boolean {
        return try {
            val stateFile = File(cacheDir, "webview_chromium_state.bin")
            // A missing or empty file returns false without touching the WebView.
            if (!stateFile.exists() || stateFile.length() == 0L) return false
            val bytes = stateFile.readBytes()
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the position at the end, so it is rewound before reading.
                parcel.setDataPosition(0)
                val bundle = parcel.readBundle(classLoader)
                // Success needs both a non-null Bundle and a non-null result from restoreState.
                bundle?.let { webView.restoreState(it) != null } ?: false
            } finally {
                parcel.recycle()
            }
        } catch (e: Exception) {
            WebLog.logWarning(sessionId, "WebViewActivity", "STATE", "disk restore failed: ${e.message}", null)
            false
        }
    }

    // Enqueues a file download via the system DownloadManager
    fun startDownload(
        url: String, userAgent: String, contentDisposition: String?, mimeType: String?,
    ) {
        // The name comes from Content-Disposition, the URL or the MIME type; a URL ending in
        // "/report.pdf" with no disposition typically gives "report.pdf".
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setMimeType(mimeType)
            addRequestHeader("User-Agent", userAgent)
            setDescription("Downloading file...")
            setTitle(fileName)
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file lands in public Downloads under that name. The enqueue id is not kept, so
            // completion is seen only through the broadcast receiver registered in onCreate.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("WebViewActivity", "[WEB][$sessionId][WebViewActivity][LIFECYCLE] onDestroy()")
        // Errors from unregistering, such as for a receiver that is no longer registered, are
        // swallowed.
        downloadReceiver?.let { receiver ->
            try {
                unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Save WebView URL to Bundle for restoration after Activity recreation.
     *
     * Called when the Activity saves its instance state.
     * Stores only the URL (fallback layer).
     * Chromium state is saved separately via saveWebViewState().
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Also writes the disk state, so the first restore layer has a fresh copy on recreation.
        saveWebViewState()

        val url = webView.url
        // A blank URL is not stored, and restoreOrLoadUrl then falls back to the Intent extra.
        if (!url.isNullOrBlank()) {
            outState.putString("webview_url", url)
            Log.i("WebViewActivity", "[WEB][$sessionId][WebViewActivity][STATE] save url=$url")
        }
    }
}
