/*
 * Sets up the push and attribution SDKs once per process and exposes the resulting
 * AttributionResolver to activities. onCreate reads the branding config for the push app id. It
 * then either hands the resolver an immediate null result, or replays any stored snapshot and
 * initializes AppsFlyer with a callback wired to that same resolver. The resolver is assigned to
 * attribution only at the end of onCreate, after every branch has run.
 */
package com.ixvavel.pin.up.templates

import android.app.Application
import android.util.Log
import attribution.AttributionCallback
import app.attribution.AttributionResolver
import com.appsflyer.AppsFlyerLib
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import util.LaunchUtils

private const val APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

class App : Application() {

    /** Attribution state for the app process; set up in [onCreate]. */
    internal lateinit var attribution: AttributionResolver

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate runs
     * on the main thread without re-dispatching when the caller is already there.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()

        // 1) OneSignal push SDK — needs an Application context + app id from the branding config.
        val config = LaunchUtils.loadBrandingConfig(this)
        // A missing config or app id gives an empty string, which is still passed to OneSignal.
        val oneSignalId = config?.oneSignalAppId.orEmpty()

        OneSignal.initWithContext(this, oneSignalId)

        // 2) AppsFlyer — initialized here; start is deferred until an Activity runs.
        val resolver = AttributionResolver(this)
        // With a blank key the resolver gets a null result at once, so nothing waits on an SDK
        // that never starts.
        if (APPSFLYER_DEV_KEY.isBlank()) {
            Log.d("AppsFlyerAttribution", "AppsFlyer disabled: APPSFLYER_DEV_KEY is blank")
            resolver.tryResolve(null, false)
        } else {
            // Restore the last persisted snapshot once, before the SDK reports anything.
            val persisted = resolver.store.loadSnapshot()
            if (persisted != null) {
                resolver.tryResolve(persisted, false)
                Log.d(
                    "AppsFlyerAttribution",
                    "Hydrated AF snapshot from persistence | domain=${persisted.domain?.take(80)} campaignId=${persisted.campaignId?.take(40)}",
                )
            }
            val callback = AttributionCallback(resolver)
            // Any exception from the SDK lands in the failure branch, so initialized is set true
            // only after init returned normally.
            runCatching {
                val appsFlyer = AppsFlyerLib.getInstance()
                appsFlyer.setDebugLog(false)
                appsFlyer.init(APPSFLYER_DEV_KEY, callback, resolver.context)
                resolver.initialized = true
                Log.d("AppsFlyerAttribution", "AppsFlyer init done; start deferred until Activity")
            }.exceptionOrNull()?.let { e ->
                Log.w("AppsFlyerAttribution", "AppsFlyer initialization failed", e)
                // The fallback is the same null result as the blank-key path.
                resolver.tryResolve(null, false)
            }
        }
        // The lateinit property is assigned last, so anything reading it sees a resolver that has
        // been through one of the branches above.
        attribution = resolver
    }
}
