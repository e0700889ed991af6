package com.ixvavel.pin.up.templates

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.ixvavel.pin.up.templates.screens.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * The app's start: runs the app in its host, Robolectric (README: `mvn test -Dtest=AppRun …`).
 * Robolectric creates App from the manifest; the LAUNCHER activity is launched as the system would,
 * the notification permission is granted when asked, and each activity it starts is followed
 * while the main looper runs. Each screen's name, visible texts and WebView URL are printed.
 * Settings: -Dapp.network=off starts without a validated internet connection; -Dapp.tap=LABEL
 * taps the control with that label on each screen that shows one.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun start() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "5f2b9c0e7a1d4e36")
        setNetwork(System.getProperty("app.network") != "off")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity = open(launcher, MainActivity::class.java, null)
        shadowOf(activity).lastRequestedPermission?.let { request ->
            shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            val next = shadowOf(activity.application).nextStartedActivity ?: return@repeat
            if (next.component == null) return@repeat println("== INTENT to another app: $next")
            @Suppress("UNCHECKED_CAST")
            activity = open(next, Class.forName(next.component!!.className) as Class<Activity>, activity)
        }
    }

    /** Shows the screen, then taps the control labelled -Dapp.tap if it has one; a result goes back. */
    private fun open(intent: Intent, type: Class<out Activity>, caller: Activity?): Activity {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        show(activity)
        val label = System.getProperty("app.tap") ?: return activity
        var view: View = activity.window.decorView.findViewsWithText(label) ?: return activity
        while (!view.hasOnClickListeners()) view = view.parent as? View ?: return activity
        println("== TAP $label")
        view.performClick()
        if (activity.isFinishing && caller != null) {
            shadowOf(caller).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        }
        return activity
    }

    private fun View.findViewsWithText(label: String): View? =
        ArrayList<View>().also { findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.firstOrNull()

    private fun show(activity: Activity) {
        println("== SCREEN ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is WebView) println("   WebView url=${view.url}")
            if (view is TextView && view.text.isNotBlank()) println("   text: ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }

    companion object {
        /** Gives the active network a validated internet connection, or none. */
        fun setNetwork(online: Boolean) {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            if (online) {
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
