package js

import android.webkit.WebView

/** Holds the WebView that page scripts are evaluated in. */
class JavaScriptEvaluator(val target: WebView)
