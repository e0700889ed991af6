/*
 * Builds one bracketed line from a prefix, tag, event and message. It writes the line to Android's
 * log at error, info or warning level, attaching the throwable when one is given.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.util.Log;

import app.text.TextJoin;

public final class WebLog {
    public static void logError(String logPrefix, String tag, String event, String message, Exception throwable) {
        String formatted = formatLog(logPrefix, tag, event, message);
        if (throwable != null) {
            Log.e(tag, formatted, throwable);
        } else {
            Log.e(tag, formatted);
        }
    }

    /**
     * The tag argument is used twice: inside the text and, by the methods here, as the Android log
     * tag.
     */
    public static String formatLog(String logPrefix, String tag, String event, String message) {
        return TextJoin.builderOf("[WEB][", logPrefix, "][", tag, "][").append(event).append("] ").append(message).toString();
    }

    public static void logInfo(String logPrefix, String tag, String event, String message) {
        Log.i(tag, formatLog(logPrefix, tag, event, message));
    }

    /**
     * Accepts only ActivityNotFoundException; UrlRouter passes null for its other failures.
     */
    public static void logWarning(String logPrefix, String tag, String event, String message, ActivityNotFoundException throwable) {
        String formatted = formatLog(logPrefix, tag, event, message);
        if (throwable != null) {
            Log.w(tag, formatted, throwable);
        } else {
            Log.w(tag, formatted);
        }
    }
}
