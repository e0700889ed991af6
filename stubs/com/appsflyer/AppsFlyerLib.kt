/*
 * Stand-in for the AppsFlyer SDK (attribution service that cannot be had here). On start it hands
 * the listener the conversion data read from the JSON file that the system property
 * "appsflyer.conversion" names, or reports a failure when none is set or it can't be read.
 */
package com.appsflyer

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File

class AppsFlyerLib private constructor() {
    private var listener: AppsFlyerConversionListener? = null
    private var debugLog = false

    fun setDebugLog(enabled: Boolean) {
        debugLog = enabled
    }

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.listener = listener
        Log.i(TAG, "init devKey=$devKey")
        return this
    }

    fun start(context: Context) {
        val target = listener ?: return
        val path = System.getProperty("appsflyer.conversion")
        Log.i(TAG, "start conversion=$path")
        val data = runCatching {
            val json = JSONObject(File(path!!).readText())
            json.keys().asSequence().associateWith { json.get(it) }.toMutableMap()
        }.getOrElse { error ->
            target.onConversionDataFail(if (path == null) "no conversion data set" else error.toString())
            return
        }
        target.onConversionDataSuccess(data)
    }

    companion object {
        private const val TAG = "AppsFlyer"
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
