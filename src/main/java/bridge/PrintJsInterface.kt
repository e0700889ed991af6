/*
 * Bridges the page's print call to system printing of the activity's WebView.
 */
package bridge

import android.webkit.JavascriptInterface
import callback.CallbackFactory
import com.ixvavel.pin.up.templates.screens.WebViewActivity

/** "AndroidPrint": the page's overridden window.print() calls onPrintTriggered. */
class PrintJsInterface(private val activity: WebViewActivity) {

    @JavascriptInterface
    fun onPrintTriggered() {
        // Bridge calls arrive off the UI thread, and printing the WebView must run on it.
        activity.runOnUiThread { CallbackFactory().invoke(activity.webView) }
    }
}
