/*
 * Handles back presses: it starts enabled and steps back through the activity's web views.
 * There, a popup WebView that is the root's last child is served first, going back in its history
 * or being closed via the root's chrome client; the root goes back only when no popup exists.
 */
package app.webview.back

import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import com.ixvavel.pin.up.templates.screens.WebViewActivity
import app.logging.AppLogger
import app.web.WebLog

// ---------- BACK ----------
class WebViewBackHandler private constructor(
    val kind: Int,
    val target: Any,
    enabled: Boolean
) : OnBackPressedCallback(enabled) {

    constructor(activity: WebViewActivity) : this(1, activity, true)

    override fun handleOnBackPressed() {
        when (kind) {
            else -> {
                val activity = target as WebViewActivity
                Log.i("WebViewActivity", "[WEB][${activity.sessionId}][WebViewActivity][BACK] pressed")

                val cfg = activity.configurator
                val sid = cfg.tag
                val logTag = "Configurator"
                val root = cfg.webView

                // последний дочерний элемент
                var last: View? = null
                // Keeps the last child; with no children last stays null, so the popup branch is
                // skipped.
                val iterator = root.children.iterator()
                while (iterator.hasNext()) {
                    last = iterator.next()
                }
                val popup = last as? WebView

                if (popup != null) {
                    WebLog.logInfo(sid, logTag, "BACK", "last child is popup WebView")

                    if (popup.canGoBack()) {
                        WebLog.logInfo(sid, logTag, "BACK", "popup.goBack()")
                        popup.goBack()
                    } else {
                        WebLog.logInfo(sid, logTag, "BACK", "popup.closeWindow()")
                        root.webChromeClient?.onCloseWindow(popup)
                    }
                    // Returns early so one press never acts on both the popup and the root.
                    return
                }

                val canBackRoot = root.canGoBack()
                AppLogger.log("[WEB][", sid, "][Configurator][BACK] ", "main.canGoBack=" + canBackRoot, logTag)
                // Without root history the press is consumed and does nothing further.
                if (canBackRoot) {
                    root.goBack()
                }
            }
        }
    }
}
