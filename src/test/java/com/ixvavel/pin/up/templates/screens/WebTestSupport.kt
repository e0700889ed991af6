/*
 * Helpers that the WebViewActivity tests share to drive the activity under Robolectric without a
 * real browser or other apps. launchWeb builds and sets up the activity from an Intent, request
 * fakes a navigation, and openPopup acts out a page calling window.open. A test uses
 * installActivity with viewFilter to register a handler for a URL scheme, then uses nextStarted to
 * see which Intent the activity sent.
 */
package com.ixvavel.pin.up.templates.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** WebViewActivity started as the launch flow starts it: an Intent with the "url" extra. */
fun launchWeb(url: String = "https://example.com/start", saved: Bundle? = null): ActivityController<WebViewActivity> {
    val controller = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", url)
    )
    // setup(saved) hands the bundle to the activity as saved instance state, which lets a test act
    // out recreation; both forms run the lifecycle through to resume.
    return if (saved == null) controller.setup() else controller.setup(saved)
}

fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Every fake request is a main-frame GET the user started with a tap, with no redirect and no
    // headers.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** The page asks for a new window: the main WebView's chrome client creates the popup. */
fun openPopup(main: WebView): WebView {
    val transport = main.WebViewTransport()
    val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
    // The arguments say "not a dialog, user gesture". onCreateWindow gets a Message whose obj is
    // the WebViewTransport, and the client is expected to put the new WebView there; the next line
    // reads it back.
    main.webChromeClient!!.onCreateWindow(main, false, true, message)
    return transport.webView
}

/**
 * Pops the oldest Intent the application was asked to start that has not been read yet, or gives
 * null when there is none.
 */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Makes an installed app's activity answer intents matching the filter. */
fun installActivity(component: ComponentName, filter: IntentFilter) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, filter)
}

/**
 * DEFAULT lets an implicit startActivity match, and BROWSABLE lets Intents carrying that category
 * match too. For example, viewFilter("tel") answers ACTION_VIEW for any tel: Uri.
 */
fun viewFilter(scheme: String) = IntentFilter(Intent.ACTION_VIEW).apply {
    addCategory(Intent.CATEGORY_DEFAULT)
    addCategory(Intent.CATEGORY_BROWSABLE)
    addDataScheme(scheme)
}
