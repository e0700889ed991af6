package app.configurator

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import app.webview.ActivityWebViewClient
import app.webview.WebChromeDelegate

/**
 * Sets up the main WebView and every popup WebView the same way. The kind-0 clients it installs
 * serve popups themselves and pass everything else on to the activity's client and chrome.
 */
class Configurator(
    val webView: WebView,
    val activityClient: WebViewClient,
    val chromeDelegate: WebChromeClient,
    val tag: String
) {
    fun bind(view: WebView) {
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.setSupportMultipleWindows(true)
        view.settings.javaScriptCanOpenWindowsAutomatically = true
        view.webViewClient = ActivityWebViewClient(0, this)
        view.webChromeClient = WebChromeDelegate(0, this)
    }
}
