package app.logging

import android.util.Log

/** Writes prefix + tag + midPrefix + message to Android's log at info level under androidTag. */
object AppLogger {
    @JvmStatic
    fun log(prefix: String, tag: String, midPrefix: String, message: String, androidTag: String) {
        Log.i(androidTag, prefix + tag + midPrefix + message)
    }
}
