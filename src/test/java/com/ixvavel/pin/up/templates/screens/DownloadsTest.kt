/*
 * Robolectric tests of WebViewActivity's download handling, calling the WebView's DownloadListener
 * directly. data: URLs are expected to be written under the public Pictures folder with a
 * notification, and an undecodable one yields an error toast. Other URLs are enqueued in
 * DownloadManager, titled by their file name. The completion broadcast posts a notification only
 * for ids the activity itself enqueued.
 */
package com.ixvavel.pin.up.templates.screens

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private lateinit var activity: WebViewActivity

    @Before
    fun setUp() {
        activity = launchWeb().get()
    }

    /**
     * A fixed user agent, no content disposition and a length of 3 are passed; only the url and
     * mime vary.
     */
    private fun download(url: String, mime: String?) =
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "UA/2", null, mime, 3)

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun dataUrlsAreSavedWithTheirMimeExtension() {
        download("data:image/jpeg;base64,AQID", "image/jpeg")
        download("data:image/webp;base64,AQID", "image/webp")
        download("data:image/gif;base64,AQID", "image/gif")

        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list()!!
        // Three saves end in jpg, webp and bin: the gif save gets the bin extension, not one of
        // its own.
        assertEquals(listOf("bin", "jpg", "webp"), saved.map { it.substringAfterLast('.') }.sorted())
        val text = notifications().last().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The notification text is the generated file name, which begins with download_.
        assertTrue(text, text.startsWith("download_"))

        // A one-character base64 payload cannot be decoded, so the save fails and the activity's
        // error toast is shown instead of a crash.
        download("data:image/png;base64,A", "image/png")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка сохранения файла"))
    }

    @Test
    fun otherUrlsAreEnqueued() {
        download("https://example.com/files/report.pdf", "application/pdf")

        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("https://example.com/files/report.pdf", request.uri.toString())
        // The request title is the last path segment of the URL.
        assertEquals("report.pdf", request.title)
    }

    @Test
    fun downloadCompleteNotifiesTheFileNameOfKnownDownloadsOnly() {
        // Enqueued through startDownload, this becomes the shadow's request 0, which the first
        // broadcast completes.
        activity.startDownload("https://example.com/files/report.pdf", "UA/2", null, "application/pdf")
        fun complete(id: Long) {
            activity.sendBroadcast(
                Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(activity.packageName)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
            )
            shadowOf(Looper.getMainLooper()).idle()
        }

        complete(0)
        assertEquals("report.pdf", notifications().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // 42 was never enqueued, so the notification count stays at 1.
        complete(42)
        assertEquals(1, notifications().size)
    }
}
