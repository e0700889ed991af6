package app.logging

import android.util.Log

/**
 * Writes prefix + tag + midPrefix + message to Android's log at info level under androidTag.
 * d, log and logTagged are the same call under the names its callers use.
 */
object AppLogger {
    @JvmStatic
    fun log(prefix: String, tag: String, midPrefix: String, message: String, androidTag: String) {
        Log.i(androidTag, prefix + tag + midPrefix + message)
    }

    @JvmStatic
    fun d(prefix: String, tag: String, midPrefix: String, message: String, androidTag: String) =
        log(prefix, tag, midPrefix, message, androidTag)

    @JvmStatic
    fun logTagged(prefix: String, tag: String, midPrefix: String, message: String, androidTag: String) =
        log(prefix, tag, midPrefix, message, androidTag)
}
