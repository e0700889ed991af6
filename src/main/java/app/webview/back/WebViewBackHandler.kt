/*
 * Handles back presses in one of two modes picked by the constructor: one forwards to a k0_2 and
 * starts disabled, the other starts enabled and steps back through the activity's web views.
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
import app.webview.back.k0_2
import logging.AppLogger
import app.web.WebLog

// ---------- BACK ----------
class WebViewBackHandler private constructor(
    val kind: Int,
    val target: Any,
    enabled: Boolean
) : OnBackPressedCallback(enabled) {

    constructor(manager: k0_2) : this(0, manager, false)

    constructor(activity: WebViewActivity) : this(1, activity, true)

    override fun handleOnBackPressed() {
        when (kind) {
            0 -> {
                val manager = target as k0_2
                manager.y(true)
                if (manager.h.b) {
                    manager.M()
                } else {
                    manager.g.c.a()
                }
            }
            else -> {
                val activity = target as WebViewActivity
                Log.i("WebViewActivity", "[WEB][${activity.sessionId}][WebViewActivity][BACK] pressed")

                val cfg = activity.configurator
                val sid = cfg.sessionId as String
                val logTag = "Configurator"
                val root = cfg.mainView as WebView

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
                    WebLog.info(sid, logTag, "BACK", "last child is popup WebView")

                    if (popup.canGoBack()) {
                        WebLog.info(sid, logTag, "BACK", "popup.goBack()")
                        popup.goBack()
                    } else {
                        WebLog.info(sid, logTag, "BACK", "popup.closeWindow()")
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
