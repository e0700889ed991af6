package ui

import android.app.Activity
import com.appsflyer.AppsFlyerLib
import com.ixvavel.pin.up.templates.App

object ActivityUtils {
    /** Starts the attribution SDK, deferred by App until an activity runs, once per process. */
    @JvmStatic
    fun onResumed(activity: Activity) {
        val attribution = (activity.application as? App)?.attribution ?: return
        if (attribution.initialized && attribution.started.compareAndSet(false, true)) {
            AppsFlyerLib.getInstance().start(activity)
        }
    }
}
