/*
 * Wraps a deferred action and up to three captured values in one Runnable; run() switches on kind
 * and casts first, second and third to the types that branch expects. Only kind 9 is left: it
 * routes a WebView URL to an external activity. The two constructors
 * differ only in parameter order, so a String argument always lands in second.
 */
package app.dispatch

import android.content.Intent
import android.webkit.WebView
import app.web.WebLog
import com.ixvavel.pin.up.templates.screens.WebViewActivity

/** Runnable whose behaviour is selected by [kind]. */
class DispatchRunnable : Runnable {
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    override fun run() {
        when (kind) {
            // Kind 9 stops if the URL router handles the URL; otherwise the URL is parsed as an
            // intent and launched only when some activity resolves it, else a warning is logged.
            9 -> {
                val activity = first as WebViewActivity
                val sessionId = activity.sessionId
                val webView = third as WebView
                val intentUrl = second as String
                val handler = activity.urlRouter
                if (handler.handlePageStarted(webView, intentUrl)) return
                try {
                    val intent = Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
                    // Adding BROWSABLE and clearing component and selector limits the match to
                    // activities that accept browsable intents, not a component named inside the
                    // URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent.resolveActivity(webView.context.packageManager) != null) {
                        webView.stopLoading()
                        webView.context.startActivity(intent)
                        // After launching, a WebView left on a blank page or an intent: URL steps
                        // back. Example: about:blank with history goes back, while an https page
                        // stays.
                        if (webView.canGoBack()) {
                            val currentUrl = webView.url.orEmpty()
                            val blank = (currentUrl.isBlank()
                                || (currentUrl == "about:blank")
                                || currentUrl.startsWith("intent:", true))
                            if (blank) webView.goBack()
                        }
                    } else WebLog.logWarning(
                        sessionId, "WebViewActivity", "INTERCEPT_INTENT", "no handler", null
                    )
                } catch (e: Exception) {
                    // Parse and launch errors are logged rather than thrown, so run() returns
                    // normally.
                    WebLog.logError(
                        sessionId, "WebViewActivity", "INTERCEPT_INTENT_FAIL", e.message ?: "error", e
                    )
                }
            }
        }
    }

    /**
     * Fills the same fields as the first constructor, with second and third swapped in the
     * parameter list.
     */
    constructor(first: Any?, third: Any?, second: String?, kind: Int) {
        this.kind = kind
        this.first = first
        this.third = third
        this.second = second
    }

    /**
     * kind selects the run() branch, and the three values are cast only inside that branch, so a
     * wrong type fails only when run() executes.
     */
    @JvmField
    val kind: Int
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?
}
