/*
 * Robolectric tests of the JsBridge the activity registers on its WebView under the name Android,
 * calling its methods as page script would. JSON messages open an external URL only for the
 * openBrowserPayment type with a url. downloadImage saves a data: image into the public Downloads
 * folder with a notification, or enqueues an http URL in DownloadManager. downloadImageWithContext
 * adds User-Agent and Referer headers, and a reported failure shows a toast once the main looper
 * runs.
 */
package com.ixvavel.pin.up.templates.screens

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import android.os.Looper
import android.util.Pair
import app.web.JsBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {
    private lateinit var activity: WebViewActivity
    private lateinit var bridge: JsBridge

    @Before
    fun setUp() {
        // as on a device, the public folders lie under the external storage root that file_paths.xml shares
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        activity = launchWeb().get()
        // Fetched from the shadow by its JavaScript name, so the test calls the same instance the
        // page would.
        bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as JsBridge
    }

    private fun downloads() = shadowOf(activity.getSystemService(DownloadManager::class.java))

    @Test
    fun openBrowserPaymentOpensItsUrlOnly() {
        bridge.onPostMessage("""{"type":"openBrowserPayment","message":{"url":"https://pay.example.com/p/1"}}""")
        // The started intent's data is the url field of the message.
        assertEquals("https://pay.example.com/p/1", nextStarted()!!.dataString)

        // Neither another type nor a message without a url starts anything, as the single null
        // check below confirms.
        bridge.onPostMessage("""{"type":"close","message":{"url":"https://pay.example.com/p/2"}}""")
        bridge.onPostMessage("""{"type":"openBrowserPayment","message":{}}""")
        assertNull(nextStarted())
    }

    @Test
    fun dataUrlImageIsSavedToDownloadsWithAnOpenNotification() {
        bridge.downloadImage("data:image/png;base64,AQID")

        // A data: PNG is saved as qr_code.png in Downloads, holding the decoded payload bytes.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qr_code.png")
        assertArrayEquals(byteArrayOf(1, 2, 3), saved.readBytes())
        // Notification 1 has the completion title and a content intent set.
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertTrue(notification.contentIntent != null)

        // a payload that is not base64 fails on its own, without taking the app down
        saved.delete()
        // The file was deleted first, so the exists check shows that an undecodable payload writes
        // nothing.
        bridge.downloadImage("data:image/png;base64,=")
        assertFalse(saved.exists())
    }

    @Test
    fun httpImagesAreEnqueuedTheContextOnesWithHeaders() {
        bridge.downloadImage("https://cdn.example.com/qr.png")
        // The page URL and user agent are passed as the second and third arguments and come back
        // as Referer and User-Agent headers.
        bridge.downloadImageWithContext("https://cdn.example.com/qr2.png", "https://pay.example.com/", "UA/1")

        assertEquals("https://cdn.example.com/qr.png", shadowOf(downloads().getRequest(0)).uri.toString())
        val withContext = shadowOf(downloads().getRequest(1))
        assertEquals("https://cdn.example.com/qr2.png", withContext.uri.toString())
        // android.util.Pair is imported because the shadow stores headers as those pairs; its
        // equals compares both parts.
        assertTrue(withContext.requestHeaders.contains(Pair("User-Agent", "UA/1")))
        assertTrue(withContext.requestHeaders.contains(Pair("Referer", "https://pay.example.com/")))
    }

    @Test
    fun failedDownloadShowsItsToast() {
        bridge.downloadImageFailed("Failed to fetch blob")
        // The toast is posted to the main thread, so the looper has to be idled before it can be
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Не удалось скачать QR-код", ShadowToast.getTextOfLatestToast())
    }
}
