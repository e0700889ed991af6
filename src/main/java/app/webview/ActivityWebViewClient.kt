package app.webview

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.net.toUri
import app.configurator.Configurator
import app.dispatch.DispatchRunnable
import app.logging.AppLogger
import app.web.WebLog
import com.ixvavel.pin.up.templates.screens.WebViewActivity

/**
 * The host is cast on every callback, so mode 0 needs a Configurator and every other mode a
 * WebViewActivity; a mismatch throws ClassCastException at the first callback that runs.
 */
class ActivityWebViewClient(
    val mode: Int,
    val host: Any
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        when (mode) {
            0 -> {
                val configurator = host as Configurator
                // The view is shown only when it is a WebView other than the configurator's own,
                // has a parent and has a real page loaded. A null, blank or about:blank URL leaves
                // its visibility as it was, and configurator.webView itself is never changed here.
                if (view != null &&
                    view !== configurator.webView &&
                    view.parent != null &&
                    !(url ?: "").isBlank() &&
                    (url ?: "") != "about:blank"
                ) {
                    view.visibility = View.VISIBLE
                }

                // Forwarding happens after the visibility step in every case, including a null
                // view or a blank URL, so the delegate receives every page finish.
                val activityClient = configurator.activityClient as ActivityWebViewClient
                activityClient.onPageFinished(view, url)
            }

            else -> {
                // The default handling runs first, then the scripts are queued against whatever
                // document is current, so a page that finishes loading again gets them again.
                super.onPageFinished(view, url)
                val activityWebViewClient = host as WebViewActivity
                AppLogger.log("[WEB][", activityWebViewClient.sessionId, "][WebViewActivity][PAGE_FINISHED] ", "url=${url}", "WebViewActivity")

                // Keeps a reference to each object passed to URL.createObjectURL, keyed by its
                // blob: URL, in window.__blobStore. Revoking a URL revokes it at once but removes
                // the store entry only 15000 ms later. The __blobStoreInstalled flag keeps a
                // second injection into the same document from wrapping the functions twice.
                activityWebViewClient.webView.evaluateJavascript(
                    """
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
})();""".trimIndent(),
                    null
                )
                Log.i("JsInjectors", "[WEB][${activityWebViewClient.sessionId}][JsInjectors][INJECT] injectPostMessageBridge()")
                // Wraps window.postMessage so that, when Android.onPostMessage exists, each
                // message first goes to it as a JSON string. The message is then delivered through
                // the original function with the same arguments. An exception while stringifying
                // or in the bridge is logged, and the message still goes through.
                activityWebViewClient.webView.evaluateJavascript(
                    """
(function () {
  if (window.__androidPostMessageInstalled) return;
  window.__androidPostMessageInstalled = true;

  const originalPostMessage = window.postMessage;

  window.postMessage = function (data, targetOrigin) {
    try {
      if (window.Android && Android.onPostMessage) {
        Android.onPostMessage(JSON.stringify(data));
      }
    } catch (e) {
      console.error('Android postMessage error', e);
    }

    if (originalPostMessage) {
      return originalPostMessage.call(window, data, targetOrigin);
    }
  };
})();""".trimIndent(),
                    null
                )
                Log.i("JsInjectors", "[WEB][${activityWebViewClient.sessionId}][JsInjectors][INJECT] injectUpiQrDownloadHook()")
                // Binds a capturing click handler to the first button.upi-qr-download, but only
                // once an img.upi-qr-image[data-qa='qr'] also exists, and stops the page's own
                // handling of that click. The MutationObserver calls install on every DOM change,
                // so a button added later still gets bound, while __androidBound keeps each button
                // element from being bound twice. The handler prefers
                // Android.downloadImageWithContext with page URL and user agent, and otherwise
                // falls back to Android.downloadImage with the src alone.
                activityWebViewClient.webView.evaluateJavascript(
                    """
(function () {
  function install() {
    const btn = document.querySelector("button.upi-qr-download");
    const img = document.querySelector("img.upi-qr-image[data-qa='qr']");

    if (!btn || !img) return;
    if (btn.__androidBound) return;
    btn.__androidBound = true;

    btn.addEventListener("click", function (e) {
      e.preventDefault();
      e.stopPropagation();

      const src = img.src;
      if (!src) {
        console.log("QR src empty");
        return;
      }

      if (window.Android && Android.downloadImageWithContext) {
        Android.downloadImageWithContext(src, location.href, navigator.userAgent);
      } else if (window.Android && Android.downloadImage) {
        Android.downloadImage(src);
      } else {
        console.log("Android interface missing");
      }
    }, true);

    console.log("UPI QR download hook installed");
  }

  install();
  const mo = new MutationObserver(install);
  mo.observe(document.documentElement, { childList: true, subtree: true });
})();""".trimIndent(),
                    null
                )
                Log.i("JsInjectors", "[WEB][${activityWebViewClient.sessionId}][JsInjectors][INJECT] injectGenericQrDownloadHook()")
                // Listens on the whole document in the capture phase, so it sees clicks before
                // page handlers do. A click counts when the nearest button or link has download or
                // save in its text (or download in its id), and qr in its text or id. For example,
                // "Download QR" matches and "Download PDF" does not. The ancestor walk stops at
                // the first element holding a data: image, a blob: image or a canvas. A data: src
                // is sent as is, a blob: src is fetched and read as a data URL, and a canvas is
                // exported as PNG.
                activityWebViewClient.webView.evaluateJavascript(
                    """
(function () {
    if (window.__qrDownloadHookInstalled) return;
    window.__qrDownloadHookInstalled = true;

    document.addEventListener("click", function (e) {
        const btn = e.target.closest("button, a");
        if (!btn) return;

        const text = (btn.innerText || "").toLowerCase();
        const isDownload =
            text.includes("download") ||
            text.includes("save") ||
            btn.id?.toLowerCase().includes("download");

        if (!isDownload) return;
        // only a button that names a QR code
        if (!text.includes("qr") && !btn.id?.toLowerCase().includes("qr")) return;

        // пытаемся найти QR
        // the image nearest to the button: the smallest of its ancestors that holds one
        let box = btn;
        while (box.parentElement && !box.querySelector("img[src^='data:image'], img[src^='blob:'], canvas")) box = box.parentElement;
        const img =
            box.querySelector("img[src^='data:image']") ||
            box.querySelector("img[src^='blob:']") ||
            box.querySelector("canvas");

        if (!img) {
            console.log("QR not found");
            return;
        }

        // IMG с base64
        if (img.tagName === "IMG" && img.src.startsWith("data:image")) {
            Android.downloadImage(img.src);
            e.preventDefault();
            return;
        }

        // IMG с blob
        if (img.tagName === "IMG" && img.src.startsWith("blob:")) {
            fetch(img.src)
                .then(r => r.blob())
                .then(blob => {
                    const reader = new FileReader();
                    reader.onloadend = () => {
                        Android.downloadImage(reader.result);
                    };
                    reader.readAsDataURL(blob);
                });
            e.preventDefault();
            return;
        }

        // canvas
        if (img.tagName === "CANVAS") {
            const dataUrl = img.toDataURL("image/png");
            Android.downloadImage(dataUrl);
            e.preventDefault();
        }
    }, true);
})();
""".trimIndent(),
                    null
                )
                // Adds a plain click listener to the element with id save-qr-left only if it
                // exists at injection time, so a button added later is never bound. Only an http
                // or https src of #qr-img is passed to Android.downloadImage. This script goes
                // through javaScriptEvaluator.target rather than webView.
                activityWebViewClient.javaScriptEvaluator.target.evaluateJavascript(

                    """
(function() {
    const saveButton = document.getElementById("save-qr-left");
    if (saveButton) {
        saveButton.addEventListener("click", function() {
            const qrImg = document.getElementById("qr-img");
            if (qrImg && qrImg.src && qrImg.src.startsWith("http")) {
                Android.downloadImage(qrImg.src);
                console.log("QR image download triggered:", qrImg.src);
            } else {
                console.log("QR image not found or not a valid HTTP image.");
            }
        });
    } else {
        console.log("Save QR button not found.");
    }
})();
    """.trimIndent(), null
                )



                // This script and the next each wait for the first .extra-form-button, add one
                // click listener to it and then stop observing. Whichever listener takes the click
                // first sets __qrDownloadHandled on the event, and the other then returns. With a
                // data: image either listener may send it; with a blob: image only the second
                // script fetches and sends it. The second also keeps a downloaded variable that
                // skips clicks after it has sent an image itself, and reports unsupported sources
                // through Android.downloadImageFailed.
                activityWebViewClient.javaScriptEvaluator.target.evaluateJavascript(
                    """
    (function() {
        var observer = new MutationObserver(function(mutations) {
            var button = document.querySelector('.extra-form-button');
            if (button) {
                console.log("Download button found, adding click listener");
                // One download a click, whichever of the listeners on this button starts it
                button.addEventListener('click', function(e) {
                    if (e.__qrDownloadHandled) return;
                    console.log("Download button clicked, searching for QR code image");
                    var imgElement = document.querySelector('.qr-container__qr-code-image');
                    if (imgElement && imgElement.src.startsWith('data:image')) {
                        console.log("QR code image found, starting download");
                        e.__qrDownloadHandled = true;
                        Android.downloadImage(imgElement.src);
                    } else {
                        console.log("QR code image not found or src is not a base64 image");
                    }
                });
                observer.disconnect(); 
            }
        });

        observer.observe(document.body, { childList: true, subtree: true });
        console.log("MutationObserver started for button");
    })();
""", null
                )

                // Используем флаг для отслеживания, чтобы изображение скачивалось только один раз
                activityWebViewClient.javaScriptEvaluator.target.evaluateJavascript(
                    """
                    (function() {
                        var downloaded = false;
                        var observer = new MutationObserver(function(mutations) {
                            var button = document.querySelector('.extra-form-button');
                            if (button) {
                                console.log("Download button found, adding click listener");
                                button.addEventListener('click', function(e) {
                                    if (e.__qrDownloadHandled) return;
                                    if (downloaded) {
                                        console.log("QR code already downloaded, skipping");
                                        return;
                                    }
                                    var imgElement = document.querySelector('.qr-container__qr-code-image');
                                    if (!imgElement) {
                                        console.error("QR code image element not found");
                                        return;
                                    }
                                    if (!imgElement.src) {
                                        console.error("QR code image src is empty or undefined");
                                        return;
                                    }
                                    console.log("QR code src:", imgElement.src);
                                    if (imgElement.src.startsWith('data:image')) {
                                        console.log("QR code is base64, sending to Android.downloadImage");
                                        e.__qrDownloadHandled = true;
                                        Android.downloadImage(imgElement.src);
                                        downloaded = true;
                                    } else if (imgElement.src.startsWith('blob:')) {
                                        console.log("QR code is blob URL, attempting to fetch");
                                        e.__qrDownloadHandled = true;
                                        fetch(imgElement.src, { method: 'GET', mode: 'cors' })
                                            .then(response => {
                                                if (!response.ok) {
                                                }
                                                return response.blob();
                                            })
                                            .then(blob => {
                                                console.log("Blob fetched successfully, size:", blob.size);
                                                const reader = new FileReader();
                                                reader.onloadend = function() {
                                                    if (reader.result) {
                                                        console.log("Blob converted to base64, length:", reader.result.length);
                                                        Android.downloadImage(reader.result);
                                                        downloaded = true;
                                                    } else {
                                                        console.error("Failed to convert blob to base64: reader.result is empty");
                                                    }
                                                };
                                                reader.onerror = function() {
                                                    console.error("FileReader error:", reader.error);
                                                };
                                                reader.readAsDataURL(blob);
                                            })
                                            .catch(error => {
                                                console.error("Error fetching blob:", error.message);
                                                Android.downloadImageFailed("Failed to fetch blob: " + error.message);
                                            });
                                    } else {
                                        console.error("QR code src is neither base64 nor blob:", imgElement.src);
                                        Android.downloadImageFailed("Unsupported src format: " + imgElement.src);
                                    }
                                });
                                observer.disconnect();
                            } else {
                                console.log("Download button not yet found, continuing to observe");
                            }
                        });
                        observer.observe(document.body, { childList: true, subtree: true });
                        console.log("MutationObserver started for extra-form-button");
                    })();
                """.trimIndent(), null
                )








                Log.i("JsInjectors", "[WEB][${activityWebViewClient.sessionId}][JsInjectors][INJECT] overrideWindowPrint()")
                // Replaces window.print so that a print call goes to AndroidPrint.onPrintTriggered
                // when that interface has it, and otherwise only logs PRINT_TRIGGERED. The
                // previous function is stored in window.originalPrint and is not called by the
                // replacement.
                activityWebViewClient.webView.evaluateJavascript("""
(function() {
    window.originalPrint = window.print;
    window.print = function() {
        if (window.AndroidPrint && AndroidPrint.onPrintTriggered) {
            AndroidPrint.onPrintTriggered();
        } else {
            console.log("PRINT_TRIGGERED");
        }
    };
})();
""".trimIndent(), null)

                Log.i("JsInjectors", "[WEB][${activityWebViewClient.sessionId}][JsInjectors][INJECT] overrideDownloadQRCode()")
                // Defines window.downloadQRCode so that a call sends the src of the first img
                // inside the element with id qrId to Android.downloadImage. fileName is unused,
                // and a missing element or image only logs. A definition the page makes after this
                // script runs replaces this one.
                activityWebViewClient.webView.evaluateJavascript("""
(function() {
    window.downloadQRCode = function(qrId, fileName) {
        try {
            const img = document.getElementById(qrId)?.querySelector("img");
            if (!img || !img.src) {
                console.log("QR IMG NOT FOUND");
                return;
            }
            if (window.Android && Android.downloadImage) {
                Android.downloadImage(img.src);
            } else {
                console.log("Android interface not found");
            }
        } catch (e) {
            console.log("downloadQRCode override failed", e);
        }
    };
})();
""".trimIndent(), null)

                // Reveals the activity's WebView once the scripts are queued; a view that is GONE
                // stays GONE, because only INVISIBLE is changed.
                if (activityWebViewClient.webView.visibility == View.INVISIBLE) {
                    activityWebViewClient.webView.visibility = View.VISIBLE
                }

                // Writes the cookies held in memory to persistent storage after each finished
                // page, so they outlast the process.
                CookieManager.getInstance().flush()
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        when (mode) {
            0 -> {
                val configurator = host as Configurator
                val activityClient = configurator.activityClient as ActivityWebViewClient
                // In mode 0 the page start goes to the delegate unchanged, and nothing else
                // happens here.
                activityClient.onPageStarted(view, url, favicon)
            }

            else -> {
                val activityWebViewClient = host as WebViewActivity
                val session = activityWebViewClient.sessionId
                WebLog.logInfo(session, "WebViewActivity", "PAGE_STARTED", "url=$url")
                // When urlRouter.handlePageStarted returns true, the hand-off is logged and
                // super.onPageStarted is skipped; otherwise the default handling runs.
                if (activityWebViewClient.urlRouter.handlePageStarted(view, url)) {
                    WebLog.logInfo(session, "WebViewActivity", "PAGE_STARTED", "handed off to bank app")
                    return
                }
                super.onPageStarted(view, url, favicon)
            }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        return when (mode) {
            0 -> {
                val configurator = host as Configurator
                val activityClient = configurator.activityClient as ActivityWebViewClient
                activityClient.shouldInterceptRequest(view, request)
            }

            else -> {
                val activityWebViewClient = host as WebViewActivity
                val urlStr = request.url.toString()
                if (urlStr.startsWith("intent://")) {
                    Log.i("WebViewActivity", "[WEB][${activityWebViewClient.sessionId}][WebViewActivity][INTERCEPT_INTENT] $urlStr")
                    // DispatchRunnable receives the activity, the view, the URL and the code 9,
                    // and view.post queues it on the view's UI thread.
                    val task = DispatchRunnable(activityWebViewClient, view, urlStr, 9)
                    view.post(task)
                    // A non-null response means the WebView does not load this URL itself; the
                    // response has a text/plain type and no body.
                    WebResourceResponse("text/plain", "utf-8", null)
                } else {
                    super.shouldInterceptRequest(view, request)
                }
            }
        }
    }

    /**
     * Returns true when the app has taken the navigation and the WebView must not load it, and
     * false when the WebView should load it. Mode 0 returns the delegate's answer.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest): Boolean {
        when (mode) {
            0 -> {
                val configurator = host as Configurator
                val activityClient = configurator.activityClient as ActivityWebViewClient
                return activityClient.shouldOverrideUrlLoading(view, req)
            }

            else -> {
                val activityWebViewClient = host as WebViewActivity
                val uriHandler = activityWebViewClient.urlRouter
                val context = uriHandler.activity
                val session = uriHandler.logPrefix
                var handled: Boolean
                // The payment-return flag moves from the activity into the router here and back at
                // the end, so whatever opened holds after the chain, including changes made inside
                // urlRouter, is what the next call starts with. Example: returnedFromPayment true
                // makes opened true; opened is then cleared, false is returned and
                // returnedFromPayment becomes false.
                uriHandler.opened = activityWebViewClient.returnedFromPayment
                val url = req.url.toString()
                Log.d("UrlRouter", WebLog.formatLog(session, "UrlRouter", "URL", "url=$url method=${req.method}"))
                // Right after returning from a payment the next navigation is left to the WebView once
                if (uriHandler.opened) {
                    uriHandler.opened = false
                    WebLog.logWarning(
                        session,
                        "UrlRouter",
                        "PAYMENT_RETURN",
                        "ignore once and return false url=$url",
                        null
                    )
                    handled = false
                } else when {
                    // Tested with contains, so the host name may appear anywhere in the URL,
                    // including its query. With a null view nothing is started, but true is still
                    // returned.
                    url.contains("payment.depositcheckout.com") -> {
                        WebLog.logInfo(session, "UrlRouter", "OPEN_EXTERNAL", "depositcheckout url=$url")
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view?.context?.startActivity(browserIntent)
                        handled = true
                    }

                    url.contains("my.click.uz") -> {
                        WebLog.logInfo(session, "UrlRouter", "OPEN_EXTERNAL", "my.click.uz url=$url")
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        view?.context?.startActivity(browserIntent)
                        handled = true
                    }

                    // Tested with endsWith on the whole URL before any scheme test, so a query
                    // string hides the extension. A path ending /a.pdf goes to the
                    // DownloadManager, while /a.pdf?x=1 falls through to the later branches.
                    url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".zip") -> {
                        WebLog.logInfo(session, "UrlRouter", "DOWNLOAD_FILE", "url=$url")
                        val downloadHandler = uriHandler.downloadHandler
                        // The download runs in the activity's context, cast from the handler's
                        // fields. A failure while building or queueing the request only shows a
                        // toast, because true is returned either way.
                        val downloadSession = downloadHandler.sessionId as String
                        val downloadContext: Context = downloadHandler.activity as WebViewActivity
                        try {
                            Log.i("DownloadHandler", "[WEB][$downloadSession][DownloadHandler][DOWNLOAD_FILE] enqueue url=$url")
                            val request = DownloadManager.Request(Uri.parse(url))
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                            // guessFileName takes the name from the last path segment, so a URL
                            // ending /files/receipt.pdf gives receipt.pdf. The same name titles
                            // the notification and names the file in the public Downloads folder.
                            request.setTitle(URLUtil.guessFileName(url, null, null))
                            request.setDescription("Downloading file...")
                            request.allowScanningByMediaScanner()
                            // The notification stays visible while downloading and after
                            // completion.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            request.setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS,
                                URLUtil.guessFileName(url, null, null)
                            )
                            val downloadManager = downloadContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            downloadManager.enqueue(request)
                            Toast.makeText(downloadContext, "Downloading file...", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            WebLog.logError(downloadSession, "DownloadHandler", "ERROR", "downloadFile failed: ${e.message}", e)
                            Toast.makeText(downloadContext, "Error downloading file", Toast.LENGTH_SHORT).show()
                        }
                        handled = true
                    }

                    url.startsWith("tg://") -> {
                        val uri = url.toUri()
                        val domain = uri.getQueryParameter("domain")
                        val fallback = if (domain != null) {
                            val start = uri.getQueryParameter("start")
                            if (start != null) "https://t.me/$domain?start=$start" else "https://t.me/$domain"
                        } else "https://t.me/"
                        WebLog.logInfo(session, "UrlRouter", "TG", "tg url=$url -> browser $fallback")
                        uriHandler.openInBrowser(fallback)
                        handled = true
                    }

                    url.contains("javascript:window.print()") -> {
                        WebLog.logInfo(session, "UrlRouter", "PRINT", "window.print()")
                        // The router's printCallback receives the view; with a null view it is
                        // skipped, but true is still returned.
                        view?.let {
                            uriHandler.printCallback.invoke(it)
                        }
                        handled = true
                    }

                    else -> {
                        // resolveTarget is consulted before any scheme test. A non-null result
                        // opens that target as an external app, with false as the third argument,
                        // and ends the chain.
                        val target = uriHandler.resolveTarget(url)
                        if (target != null) {
                            uriHandler.openExternalApp(view, target, false)
                            handled = true
                        } else if (url.startsWith("mailto:")) {
                            WebLog.logInfo(session, "UrlRouter", "MAILTO", url)
                            // ACTION_SENDTO with a mailto: URI matches only apps that handle that
                            // scheme; with none installed, the exception is caught and a toast is
                            // shown.
                            val emailIntent = Intent(Intent.ACTION_SENDTO)
                            emailIntent.data = url.toUri()
                            try {
                                view?.context?.startActivity(emailIntent)
                            } catch (e: ActivityNotFoundException) {
                                WebLog.logWarning(
                                    session,
                                    "UrlRouter",
                                    "MAILTO_FAIL",
                                    "no email app",
                                    e
                                )
                                Toast.makeText(view!!.context, "No email app found", Toast.LENGTH_SHORT)
                                    .show()
                            }
                            handled = true
                        } else if (url.startsWith("tel:")) {
                            WebLog.logInfo(session, "UrlRouter", "TEL", url)
                            // ACTION_DIAL opens the dialer with the number filled in and places no
                            // call, so it needs no call permission; a missing dialer is only
                            // logged.
                            val dialIntent = Intent(Intent.ACTION_DIAL)
                            dialIntent.data = url.toUri()
                            try {
                                view?.context?.startActivity(dialIntent)
                            } catch (e: ActivityNotFoundException) {
                                WebLog.logWarning(session, "UrlRouter", "TEL_FAIL", "no dialer app", e)
                            }
                            handled = true
                        } else if (url.startsWith("btravel://") || url.startsWith("opay://")) {
                            WebLog.logInfo(session, "UrlRouter", "CUSTOM_SCHEME", url)
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                // Uses the router's activity rather than the view's context, and
                                // assigns the flags outright, replacing any set earlier.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                WebLog.logError(
                                    session,
                                    "UrlRouter",
                                    "CUSTOM_SCHEME_FAIL",
                                    "no handler for $url",
                                    e
                                )
                            }
                            handled = true
                        } else if (url.startsWith("pay://")) {
                            WebLog.logInfo(session, "UrlRouter", "PAY_SCHEME", url)
                            try {

                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    url.toUri()
                                )
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                                val canHandle = intent.resolveActivity(context.packageManager) != null
                                Log.i("UrlRouter", "[WEB][${session}][UrlRouter][PAY_SCHEME_CAN_HANDLE] canHandle=$canHandle")

                                if (canHandle) {
                                    context.startActivity(intent)
                                } else {
                                    val marketIntent = Intent(Intent.ACTION_VIEW, "market://details?id=com.transsnet.palmpay".toUri())
                                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    context.startActivity(marketIntent)
                                }
                            } catch (e: Exception) {
                                WebLog.logError(session, "UrlRouter", "PAY_SCHEME_FAIL", "error: ${e.message}", e)
                            }

                            handled = true
                        } else if (url.startsWith("upi://") || url.startsWith("intent://upi")) {
                            WebLog.logInfo(session, "UrlRouter", "UPI", url)
                            try {
                                val intent = if (url.startsWith("intent://")) {
                                    parseBrowsableIntent(url)
                                } else {
                                    Intent(Intent.ACTION_VIEW, url.toUri())
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                view?.context?.startActivity(intent)
                            } catch (e: Exception) {
                                WebLog.logError(session, "UrlRouter", "UPI_FAIL", "upi deep link error", e)
                            }
                            handled = true
                        } else if (url.startsWith("alfabank://")) {
                            // This branch and the next four pass the URL unchanged to
                            // urlRouter.openDeepLink and return true.
                            uriHandler.openDeepLink(url)
                            handled = true
                        } else if (url.startsWith("tg://")) {
                            uriHandler.openDeepLink(url)
                            handled = true
                        } else if (url.startsWith("whatsapp://")) {
                            uriHandler.openDeepLink(url)
                            handled = true
                        } else if (url.startsWith("instagram://")) {
                            uriHandler.openDeepLink(url)
                            handled = true
                        } else if (url.startsWith("viber://")) {
                            uriHandler.openDeepLink(url)
                            handled = true
                        } else if (url.startsWith("sberpay://") || url.startsWith("sbolpay://") || url.startsWith("btripsexpenses://") || url.startsWith("sbolonline://") || url.startsWith("bank100000000111://") || url.startsWith("bank100000000004://")) {
                            Log.i("UrlRouter", "[WEB][$session][UrlRouter][COMPLEX_DEEPLINK] $url")
                            try {
                                val uri = url.toUri()
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                // getPackageInfo throws when the fixed package is not installed.
                                // The store page then opens in the browser and the deep link is
                                // not started, though true is still returned.
                                val installed = try {
                                    context.packageManager.getPackageInfo("ru.sberbankmobile", 0)
                                    true
                                } catch (e: Exception) {
                                    uriHandler.openInBrowser("https://www.rustore.ru/catalog/app/ru.sberbankmobile")
                                    false
                                }
                                if (installed) {
                                    context.startActivity(intent)
                                }
                            } catch (e: Exception) {
                                WebLog.logError(session, "UrlRouter", "COMPLEX_DEEPLINK_FAIL", "error: ${e.message}", e)
                            }
                            handled = true
                        } else if (url.startsWith("intent://")) {
                            WebLog.logInfo(session, "UrlRouter", "INTENT_LINK", url)
                            try {
                                // The intent syntax of the link supplies its scheme, extras and
                                // fallback address through parseBrowsableIntent.
                                val intent = parseBrowsableIntent(url)
                                val scheme = intent.scheme
                                if (scheme != null && url.contains("#Intent")) {
                                    val newUrl = Regex("^intent://").replace(url, "$scheme://").substringBefore("#Intent")
                                    WebLog.logInfo(session, "UrlRouter", "INTENT_TRANSFORM", "newUrl=$newUrl")
                                    context.startActivity(Intent(Intent.ACTION_VIEW, newUrl.toUri()))
                                    handled = true
                                } else if (intent.resolveActivity(context.packageManager) != null) {
                                    context.startActivity(intent)
                                    handled = true
                                } else {
                                    val fallback = intent.getStringExtra("browser_fallback_url")
                                    if (fallback != null) {
                                        WebLog.logWarning(session, "UrlRouter", "INTENT_FALLBACK", fallback, null)
                                        uriHandler.openInBrowser(fallback)
                                        handled = true
                                    } else {
                                        handled = false
                                    }
                                }
                            } catch (e: ActivityNotFoundException) {
                                // The app that the link names is not installed: its fallback page, if any
                                val fallback = parseBrowsableIntent(url).getStringExtra("browser_fallback_url")
                                WebLog.logWarning(session, "UrlRouter", "INTENT_FALLBACK", "no app, fallback=$fallback", e)
                                if (fallback != null) uriHandler.openInBrowser(fallback)
                                handled = true
                            } catch (e: Exception) {
                                // Any other failure, such as a malformed intent URI, is logged,
                                // and true keeps the WebView from loading it.
                                WebLog.logError(session, "UrlRouter", "INTENT_FAIL", "error: ${e.message}", e)
                                handled = true
                            }
                        } else if (url.startsWith("android-app://")) {
                            AppLogger.log("[WEB][", session, "][UrlRouter][ANDROID_APP] ", url, "UrlRouter")
                            try {
                                val appPackage = url.toUri().host
                                if (appPackage != null) {
                                    val intent = Intent(Intent.ACTION_VIEW, url.replace("android-app://", "https://").toUri())
                                    var installed = false
                                    try {
                                        context.packageManager.getPackageInfo(appPackage, 0)
                                        installed = true
                                    } catch (e: Exception) {
                                        // package not installed
                                    }
                                    if (installed) {
                                        context.startActivity(intent)
                                    } else {
                                        // When the package is missing, its store page opens in the
                                        // browser; one fixed package gets a different store's page
                                        // from every other package.
                                        uriHandler.openInBrowser(
                                            if (appPackage == "ru.sberbankmobile") "https://www.rustore.ru/catalog/app/$appPackage"
                                            else "https://play.google.com/store/apps/details?id=$appPackage"
                                        )
                                    }
                                    handled = true
                                } else {
                                    // A URI without a host returns false, leaving it to the
                                    // WebView.
                                    handled = false
                                }
                            } catch (e: Exception) {
                                WebLog.logError(session, "UrlRouter", "ANDROID_APP_FAIL", "error: ${e.message}", e)
                                handled = true
                            }
                        } else if (url.startsWith("sberbankonline://")) {
                            uriHandler.openSpecificLink(url, "ru.sberbankmobile", true)
                            handled = true
                        } else if (uriHandler.customSchemes.any { url.startsWith(it) }) {
                            // customSchemes is a list of prefixes held by the router, and a match
                            // on any of them goes to one fixed package.
                            uriHandler.openSpecificLink(url, "com.idamob.tinkoff.android", true)
                            handled = true
                        } else if (url.contains("paytmmp://")) {
                            uriHandler.openSpecificLink(url, "net.one97.paytm", false)
                            handled = true
                        } else if (url.contains("phonepe://")) {
                            uriHandler.openSpecificLink(url, "com.phonepe.app", false)
                            handled = true
                        } else if (url.contains("machapp://")) {
                            uriHandler.openSpecificLink(url, "cl.bci.sismo.mach", false)
                            handled = true
                        } else if (url.startsWith("market://")) {
                            AppLogger.log("[WEB][", session, "][UrlRouter][MARKET] ", url, "UrlRouter")
                            try {
                                // A store app link is started from the view's context; with no
                                // store app, the failure is logged and true is still returned.
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                view?.context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                WebLog.logError(session, "UrlRouter", "MARKET_FAIL", "no market app", e)
                            }
                            handled = true
                        } else if (url.startsWith("bybitapp://")) {
                            AppLogger.log("[WEB][", session, "][UrlRouter][BYBIT] ", url, "UrlRouter")
                            try {
                                // The app scheme is started directly; when no activity accepts it,
                                // the app's store page is started instead.
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                view?.context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                WebLog.logWarning(session, "UrlRouter", "BYBIT_FALLBACK", "open play store", e)
                                val intent = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.bybit.app".toUri())
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                view?.context?.startActivity(intent)
                            }
                            handled = true
                        } else if (url.contains("by_dp=bybitapp")) {
                            AppLogger.log("[WEB][", session, "][UrlRouter][BYBIT_PARAM] ", url, "UrlRouter")
                            try {
                                // This test comes before the http branches, so any page whose URL
                                // contains this parameter text is kept from the WebView. The by_dp
                                // value is decoded and started only when it begins with the same
                                // app scheme as the branch above; otherwise nothing opens, but
                                // true is returned.
                                val uri = url.toUri()
                                val decodedScheme = Uri.decode(uri.getQueryParameter("by_dp"))
                                if (decodedScheme != null && decodedScheme.startsWith("bybitapp://")) {
                                    val intent = Intent(Intent.ACTION_VIEW, decodedScheme.toUri())
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    view?.context?.startActivity(intent)
                                }
                            } catch (e: ActivityNotFoundException) {
                                val intent = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.bybit.app".toUri())
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                view?.context?.startActivity(intent)
                            } catch (e: Exception) {
                                WebLog.logError(session, "UrlRouter", "BYBIT_PARAM_FAIL", "failed to handle bybit param", e)
                            }
                            handled = true
                        } else if (!url.startsWith("http") && !url.startsWith("https")) {
                            AppLogger.log("[WEB][", session, "][UrlRouter][CUSTOM_SCHEME] ", url, "UrlRouter")
                            try {
                                // Every URL not beginning with http reaches this branch and is
                                // started as ACTION_VIEW from the router's activity. A missing
                                // handler is only logged, and true keeps the WebView from loading
                                // the URL.
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                WebLog.logError(session, "UrlRouter", "CUSTOM_SCHEME_FAIL",
                                    "no handler for $url", e)
                            }
                            handled = true
                        } else if (url.startsWith("http://") || url.startsWith("https://")) {
                            handled = false
                            Log.i("UrlRouter", "[WEB][${session}][UrlRouter][DECISION] return=$handled (let WebView load)")
                        } else {
                            WebLog.logInfo(session, "UrlRouter", "UNIVERSAL_HANDLER", url)
                            try {
                                // Reached only by URLs that begin with http but continue with
                                // neither :// form, such as a scheme named httpx:. The intent
                                // starts only when queryIntentActivities lists at least one
                                // activity.
                                val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                val groups = view?.context?.packageManager?.queryIntentActivities(intent, 0)
                                if (!groups.isNullOrEmpty()) {
                                    view?.context?.startActivity(intent)
                                } else {
                                    WebLog.logWarning(session, "UrlRouter", "NO_HANDLER", "no app can handle: $url", null)
                                }
                            } catch (e: Exception) {
                                WebLog.logError(session, "UrlRouter", "ERROR", "universal handler failed: ${e.message}", e)
                            }
                            handled = true
                        }
                    }
                }
                // Copies the router flag back onto the activity, so the next navigation starts
                // from it.
                activityWebViewClient.returnedFromPayment = activityWebViewClient.urlRouter.opened
                AppLogger.log("[WEB][", activityWebViewClient.sessionId, "][WebViewActivity][OVERRIDE_RESULT] ", "result=$handled", "WebViewActivity")
                return handled
            }
        }
    }

    /**
     * Parses an intent: URI with Intent.parseUri in URI_INTENT_SCHEME mode and adds
     * CATEGORY_BROWSABLE. It also clears any explicit component and selector the link carried, so
     * the result resolves only through action, data and categories, and only activities accepting
     * browsable intents match. Malformed input makes parseUri throw URISyntaxException.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }
}
