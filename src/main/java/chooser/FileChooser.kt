/*
 * Keeps the page's file callback and launches a multi-select image picker; the answer comes back
 * to the activity's onActivityResult under code 1001.
 */
package chooser

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import app.logging.AppLogger

/** Holds the page's pending file callback and opens the image picker (result code 1001). */
class FileChooser(
    val activity: Activity,
    val logTag: String
) {
    var pendingCallback: ValueCallback<Array<Uri>>? = null

    fun openPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            // Lets the user return several images, matching the array type of the callback.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        AppLogger.log("[WEB][", logTag, "][FileChooser][PICKER] ", "startActivityForResult(1001)", "FileChooser")
        activity.startActivityForResult(intent, 1001)
    }
}
