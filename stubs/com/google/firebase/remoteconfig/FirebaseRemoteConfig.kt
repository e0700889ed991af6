/*
 * Stand-in for Firebase Remote Config (the service is a server that cannot be had here).
 * fetchAndActivate reads a JSON object of key/values from the location that the system property
 * "remoteconfig.url" names (a file path, or a file: / http: URL on this machine), activates what it
 * read and fails its Task when it can't. Keys never fetched read as "" / false / 0.
 */
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.File
import java.net.URL

class FirebaseRemoteConfig private constructor() {
    @Volatile
    private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> {
        val location = System.getProperty("remoteconfig.url")
            ?: return Tasks.forException(IllegalStateException("remoteconfig.url is not set"))
        return try {
            val text = if (location.contains("://")) URL(location).readText() else File(location).readText()
            val json = JSONObject(text)
            active = json.keys().asSequence().associateWith { json.get(it).toString() }
            Log.i(TAG, "fetched ${active.size} values from $location")
            Tasks.forResult(true)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed from $location", e)
            Tasks.forException(e)
        }
    }

    fun getString(key: String): String = active[key].orEmpty()

    fun getBoolean(key: String): Boolean = active[key].toBoolean()

    fun getLong(key: String): Long = active[key]?.toLongOrNull() ?: 0L

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
