/*
 * Handles web view popups and file choosing for two kinds of owner, selected by delegateKind. With
 * kind 0, the owner is a Configurator: popups open in an invisible child WebView, and file
 * choosing is passed to configurator.chromeDelegate. With any other kind, popup calls fall through
 * to the default client, and file choosing runs against the activity's fileChooser, requesting
 * media permissions first on SDK 33 and above.
 */
package app.webview

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.configurator.Configurator
import app.logging.AppLogger
import com.ixvavel.pin.up.templates.screens.WebViewActivity

/**
 * owner is cast without a check, so a mismatched owner throws ClassCastException. Kind 0 requires
 * a Configurator, and other kinds require a WebViewActivity when a file chooser is opened.
 */
internal class WebChromeDelegate(
    private val delegateKind: Int,
    private val owner: Any
) : WebChromeClient() {

    override fun onCloseWindow(window: WebView) {
        when (delegateKind) {
            0 -> run {
                val configurator = owner as Configurator
                AppLogger.log("[WEB][", configurator.tag, "][Configurator][WINDOW_CLOSE] ", "onCloseWindow() window=$window", "Configurator")
                super.onCloseWindow(window)
                // Removes the closed window from configurator.webView after the default handling
                // has run.
                configurator.webView.removeView(window)
            }
            else -> super.onCloseWindow(window)
        }
    }

    override fun onCreateWindow(
        view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?
    ): Boolean = when (delegateKind) {
        0 -> run {
            val configurator = owner as Configurator
            AppLogger.log("[WEB][", configurator.tag, "][Configurator][WINDOW_CREATE] ", "isUserGesture=$isUserGesture isDialog=$isDialog", "Configurator")
            // A null view returns false, which tells the WebView that no window was created.
            if (view != null) {
                val messageWebView = WebView(view.context).apply {
                    visibility = View.INVISIBLE
                    configurator.bind(this)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The child is added to the requesting view and attached before the transport
                    // receives it, so the popup loads into a view that is already set up.
                    view.addView(this)
                }
                (resultMsg?.obj as? WebView.WebViewTransport)?.webView = messageWebView
                // sendToTarget hands the new WebView back to the requester. A null resultMsg skips
                // both this step and the transport assignment.
                resultMsg?.sendToTarget()
                true
            } else false
        }
        else -> super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean = when (delegateKind) {
        0 -> run {
            val configurator = owner as Configurator
            val tag = configurator.tag
            Log.i("Configurator", "[WEB][$tag][Configurator][FILE_CHOOSER] delegate to activity chrome")
            configurator.chromeDelegate.onShowFileChooser(
                webView, filePathCallback, fileChooserParams
            )
            // Always reports that the request was handled, whatever the fallback client returns.
            true
        }
        else -> run {
            val fileChooser = (owner as WebViewActivity).fileChooser
            val tag = fileChooser.logTag
            val sdk = Build.VERSION.SDK_INT
            AppLogger.log("[WEB][", tag, "][FileChooser][OPEN] ", "onShowFileChooser() sdk=$sdk", "FileChooser")
            // Answering the previous callback with null ends that earlier request, because each
            // callback is answered once before a new one is stored.
            fileChooser.pendingCallback?.onReceiveValue(null)
            fileChooser.pendingCallback = filePathCallback
            if (sdk >= 33) {
                // Android 13+ needs the media read permissions before the picker opens.
                val activity = fileChooser.activity
                val mediaPermissions = arrayOf(
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"
                )
                // A permission counts as missing when checkSelfPermission returns anything other than
                // 0.
                val missing = mediaPermissions.any { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
                AppLogger.log("[WEB][", tag, "][FileChooser][PERMISSION] ", "missing=$missing", "FileChooser")
                if (missing) {
                    // The picker is not opened on this path. The callback stays in
                    // pendingCallback, and the request uses code 2001.
                    ActivityCompat.requestPermissions(activity, mediaPermissions, 2001)
                } else {
                    fileChooser.openPicker()
                }
            } else {
                fileChooser.openPicker()
            }
            // Returning true tells the WebView that the stored callback will be answered later.
            true
        }
    }
}
