package bridge

import android.webkit.DownloadListener
import app.logging.AppLogger
import com.ixvavel.pin.up.templates.screens.WebViewActivity

/**
 * data: URLs are saved by DownloadHandler, blob: URLs are read back in the page from
 * window.__blobStore and sent to Android.downloadImage as a data URL, other URLs go to
 * DownloadManager.
 */
class WebDownloadListener(private val activity: WebViewActivity) : DownloadListener {

    override fun onDownloadStart(
        url: String, userAgent: String, contentDisposition: String?, mimetype: String?, contentLength: Long,
    ) {
        AppLogger.log("[WEB][", activity.sessionId, "][WebViewActivity][DOWNLOAD] ", "url=${url.take(60)} mime=$mimetype", "WebViewActivity")
        when {
            url.startsWith("data:") -> activity.downloadHandler.saveBase64Image(url)
            url.startsWith("blob:") -> activity.javaScriptEvaluator.target.evaluateJavascript(
                """
(function () {
  var blob = window.__blobStore && window.__blobStore['$url'];
  if (!blob) { console.log('blob not found: $url'); return; }
  var reader = new FileReader();
  reader.onloadend = function () { Android.downloadImage(reader.result); };
  reader.readAsDataURL(blob);
})();""".trimIndent(), null
            )
            else -> activity.startDownload(url, userAgent, contentDisposition, mimetype)
        }
    }
}
