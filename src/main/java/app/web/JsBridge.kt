/*
 * Exposes methods that a WebView page calls through the JavaScript interface. One method opens a
 * payment URL from a posted JSON message in an external viewer. The other three save QR-code
 * images or report that saving failed. The image methods take their activity and log tag from the
 * DownloadHandler's primary and secondary, not from the constructor's activity and tag. Failures
 * inside their try blocks are logged and not rethrown to the page.
 */
package app.web

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import app.reporting.DownloadHandler
import app.storage.FileUriProvider
import com.ixvavel.pin.up.templates.screens.WebViewActivity
import org.json.JSONObject
import java.io.FileOutputStream

class JsBridge(
    private val activity: WebViewActivity,
    private val bridgeContext: DownloadHandler,
    private val tag: String
) {

    /**
     * Acts only on messages whose type is openBrowserPayment and whose message object has a
     * non-blank url; anything else returns silently. For example,
     * {"type":"openBrowserPayment","message":{"url":"U"}} starts ACTION_VIEW for U.
     */
    @JavascriptInterface
    fun onPostMessage(json: String) {
        try {
            Log.d(
                "JsBridge",
                WebLog.formatLog(tag, "JsBridge", "POST_MESSAGE", "json=$json")
            )

            // Malformed JSON throws JSONException here, and the catch below logs it.
            val root = JSONObject(json)
            val type = root.optString("type")

            if (type != "openBrowserPayment") return

            val message = root.optJSONObject("message") ?: return
            val urlOut = message.optString("url")
            if (urlOut.isBlank()) return

            WebLog.logInfo(
                tag,
                "JsBridge",
                "OPEN_BROWSER_PAYMENT",
                "url=$urlOut"
            )

            // NEW_TASK opens the target in its own task. If no app can handle the URL,
            // startActivity throws ActivityNotFoundException, which is logged below.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlOut)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)

        } catch (e: Exception) {
            WebLog.logError(
                tag,
                "JsBridge",
                "ERROR",
                "onPostMessage failed: ${e.message}",
                e
            )
        }
    }

    @JavascriptInterface
    fun downloadImage(url: String) {
        // Only the first 40 characters are logged, so long data URLs stay out of the log.
        WebLog.logInfo(tag, "JsBridge", "DOWNLOAD_IMAGE", "prefix=${url.take(40)}")

        val downloadHandler = bridgeContext
        // These casts sit outside the try blocks, so the handler's primary must be a
        // WebViewActivity and its secondary a String.
        val webActivity = downloadHandler.primary as WebViewActivity
        val webTag = downloadHandler.secondary as String

        WebLog.logInfo(
            webTag,
            "DownloadHandler",
            "DOWNLOAD_IMAGE",
            "prefix=${url.take(40)}"
        )

        // The scheme picks the path: data is decoded here, blob is only logged, http(s) is queued
        // with DownloadManager, and anything else is logged as unknown.
        if (url.startsWith("data:")) {
            // The payload is everything after the first comma: "data:image/png;base64,AAAA" gives
            // "AAAA". The media type is ignored, and invalid Base64 throws into the catch.
            val base64 = url.substringAfter(",")
            try {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // FileUriProvider picks the final name, given qr_code.png as the requested one.
                val filename = FileUriProvider.resolveFileName(webActivity, "qr_code.png")
                val pubDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val out = java.io.File(pubDir, filename)
                // use closes the stream even if write throws; an existing file at that path is
                // truncated and overwritten.
                FileOutputStream(out).use { it.write(bytes) }
                Log.i(
                    "DownloadHandler",
                    "[WEB][$webTag][DownloadHandler][SAVE_BASE64] saved=${out.absolutePath} bytes=${bytes.size}"
                )
                // Reached only when decoding and writing finished without an exception.
                downloadHandler.showFileOpenNotification(out)
            } catch (e: Exception) {
                WebLog.logError(webTag, "DownloadHandler", "ERROR", "saveBase64Image failed: ${e.message}", e)
            }
        } else if (url.startsWith("blob:")) {
            // Blob URLs are not fetched; the log text says base64 is expected from the page's
            // script instead.
            WebLog.logWarning(webTag, "DownloadHandler", "BLOB", "blob url received напрямую; ожидаем base64 через JS", null)
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType("image/png")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The name carries the current epoch milliseconds, so repeated downloads
                    // normally get distinct files. The MIME type is fixed to image/png whatever
                    // the content is.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "qr_code_${System.currentTimeMillis()}.png")
                }
                val dm = webActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // enqueue only queues the download; the system service runs it and shows the
                // completion notification, so this method does not wait.
                dm.enqueue(request)
                WebLog.logInfo(webTag, "DownloadHandler", "DOWNLOAD_HTTP", "enqueued url=$url")
            } catch (e: Exception) {
                WebLog.logError(webTag, "DownloadHandler", "ERROR", "HTTP image download failed: ${e.message}", e)
            }
        } else {
            WebLog.logWarning(webTag, "DownloadHandler", "UNKNOWN", "unknown format", null)
        }
    }

    /**
     * Queues imgSrc with DownloadManager and forwards the page's User-Agent, the page URL as
     * Referer, and WebView cookies for the image URL, so the server sees the page's request
     * context. The scheme is not checked; a URI that Request rejects throws and is logged.
     */
    @JavascriptInterface
    fun downloadImageWithContext(imgSrc: String, pageUrl: String, userAgent: String) {
        // This cast is outside the try, so the handler's secondary must be a String; it becomes
        // the log tag.
        val secondary = bridgeContext.secondary as String

        Log.d(
            "JsBridge",
            "[WEB][$tag][JsBridge][DOWNLOAD_IMG_CTX] img=$imgSrc page=$pageUrl"
        )

        try {
            Log.i(
                "DownloadHandler",
                "[WEB][$secondary][DownloadHandler][DOWNLOAD_IMG_CTX] img=$imgSrc page=$pageUrl"
            )

            val request = DownloadManager.Request(Uri.parse(imgSrc)).apply {
                setMimeType("image/png")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "qr_code_${System.currentTimeMillis()}.png"
                )
                addRequestHeader("User-Agent", userAgent)
                addRequestHeader("Referer", pageUrl)
                // getCookie can return null when no cookies are stored, hence the null-or-blank
                // check.
                val cookies = CookieManager.getInstance().getCookie(imgSrc)
                if (!cookies.isNullOrBlank()) {
                    addRequestHeader("Cookie", cookies)
                }
            }

            val dm = (bridgeContext.primary as WebViewActivity).getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        } catch (e: Exception) {
            WebLog.logError(secondary, "DownloadHandler", "ERROR", "downloadImageWithContext failed: ${e.message}", e)
        }
    }

    /**
     * Called by the page when its script could not obtain the image. Logs the error and shows a
     * fixed Russian message saying the QR code could not be downloaded.
     */
    @JavascriptInterface
    fun downloadImageFailed(error: String) {
        WebLog.logWarning(
            tag,
            "JsBridge",
            "DOWNLOAD_FAILED",
            error,
            null
        )

        // JavascriptInterface methods run on a WebView background thread, so the Toast is posted
        // to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                activity,
                "Не удалось скачать QR-код",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
