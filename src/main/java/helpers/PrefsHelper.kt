package helpers

import android.net.Uri
import android.util.Log
import android.webkit.URLUtil
import app.storage.PrefsStore

/** Update-state helper of the pre-loader: its prefs store, its log and the URL check. */
class PrefsHelper(val store: PrefsStore) {
    fun log(message: String) {
        Log.d("PreLoaderActivity", message)
    }

    fun isValidUrl(url: String): Boolean = URLUtil.isNetworkUrl(url.trim()) && !Uri.parse(url.trim()).host.isNullOrBlank()
}
