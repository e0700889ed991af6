/*
 * Adapts the download-complete action to one (Any?) -> Any? function: kind picks the branch in
 * invoke, which casts target to the type that branch needs, so a mismatched target throws
 * ClassCastException.
 */
package app.callback

import com.ixvavel.pin.up.templates.screens.WebViewActivity

// kind 4 (WebViewActivity target): posts the download notification for the given file name
class CallbackFunction(val kind: Int, val target: Any?) : (Any?) -> Any? {

    override fun invoke(value: Any?): Any? {
        return when (kind) {
            else -> {
                val activity = target as WebViewActivity
                activity.downloadHandler.download(value as String)
                Unit
            }
        }
    }
}
