/*
 * Stand-in for the OneSignal push SDK (a push service that cannot be had here). It keeps the state
 * that the app's calls set and logs each call, so that a run shows what the app registered.
 */
package com.onesignal

import android.content.Context
import android.util.Log
import java.util.UUID

object OneSignal {
    private const val TAG = "OneSignal"

    @JvmField
    val User = PushUser()

    var appId: String? = null
        private set
    var externalId: String? = null
        private set

    /** An app id gives the subscription an id and a token of this stand-in's own making. */
    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
        Log.i(TAG, "initWithContext appId='$appId'")
        if (appId.isNotBlank()) {
            User.pushSubscription.id = UUID.randomUUID().toString()
            User.pushSubscription.token = "token-" + UUID.randomUUID()
        }
    }

    fun login(externalId: String) {
        this.externalId = externalId
        Log.i(TAG, "login externalId=$externalId")
    }

    class PushUser {
        val pushSubscription = PushSubscription()
        val tags = linkedMapOf<String, String>()

        fun addTag(key: String, value: String) {
            tags[key] = value
            Log.i(TAG, "addTag $key=$value")
        }
    }

    class PushSubscription {
        var optedIn: Boolean = false
            private set
        var id: String? = null
            internal set
        var token: String? = null
            internal set

        fun optIn() {
            optedIn = true
            Log.i(TAG, "optIn id=$id")
        }
    }
}
