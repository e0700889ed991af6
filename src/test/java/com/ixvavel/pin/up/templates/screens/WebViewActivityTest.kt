/*
 * Checks WebViewActivity's observable behaviour through Robolectric shadows. The Intent URL loads
 * with both JavaScript bridges attached. Back presses are served first by an open popup's history,
 * then by closing the popup, and only then by the main WebView. A popup stays invisible until its
 * page finishes. Page state saved on pause wins over the Intent URL after recreation.
 */
package com.ixvavel.pin.up.templates.screens

import android.os.Bundle
import android.view.View
import app.web.JsBridge
import bridge.PrintJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun loadsTheIntentUrlWithBothBridges() {
        val web = shadowOf(launchWeb("https://example.com/start").get().webView)

        assertEquals("https://example.com/start", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is JsBridge)
        assertTrue(web.getJavascriptInterface("AndroidPrint") is PrintJsInterface)
    }

    @Test
    fun backServesThePopupBeforeTheMainHistory() {
        val activity = launchWeb().get()
        val main = activity.webView
        val popup = openPopup(main)
        // Main can already go back, so any goBack on main during the next two presses would be
        // counted; its zero count shows that the popup takes precedence.
        shadowOf(main).setCanGoBack(true)

        shadowOf(popup).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        assertEquals(0, shadowOf(main).goBackInvocations)

        shadowOf(popup).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The second press finds no popup history, so it removes the popup: main has no child
        // views left, and its own history is not touched.
        assertEquals(0, main.childCount)
        assertEquals(0, shadowOf(main).goBackInvocations)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(main).goBackInvocations)
    }

    @Test
    fun popupShowsWhenItsPageFinishes() {
        val main = launchWeb().get().webView
        val popup = openPopup(main)
        assertEquals(View.INVISIBLE, popup.visibility)

        // Robolectric loads no pages, so the test calls the popup's client directly, as if its
        // page had finished.
        shadowOf(popup).webViewClient.onPageFinished(popup, "https://pay.example.com/checkout")

        assertEquals(View.VISIBLE, popup.visibility)
        assertEquals(View.VISIBLE, main.visibility)
    }

    @Test
    fun stateSavedOnPauseIsRestoredOnRecreation() {
        val first = launchWeb("https://example.com/a")
        shadowOf(first.get().webView).pushEntryToHistory("https://example.com/a")
        // pause() is where the state gets written; stop and destroy then end the first instance.
        first.pause().stop().destroy()

        // Recreated without the URL in the bundle: the page comes from the state written on pause
        val restored = launchWeb("https://example.com/b", Bundle()).get().webView

        // The Intent asks for /b, yet the page is /a, the entry pushed into the first instance's
        // history before the pause.
        assertEquals("https://example.com/a", restored.url)
    }
}
