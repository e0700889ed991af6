/*
 * Checks that both print routes of WebViewActivity reach Android's PrintManager: a call on the
 * "AndroidPrint" JavaScript interface, and a javascript:window.print() navigation seen by the
 * WebView client. The shadow below takes the place of PrintManager.print, so each request appends
 * its job name to a shared list and nothing is printed. The test clears that list first, then
 * checks after each route that exactly one more "Document" job was recorded.
 */
package com.ixvavel.pin.up.templates.screens

import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import bridge.PrintJsInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintTest.RecordingPrintManager::class])
class PrintTest {

    /** Robolectric has no print service: this shadow records the jobs handed to PrintManager. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        @Implementation
        fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            jobs += printJobName
            return null
        }

        companion object {
            /**
             * The list lives in the companion, so it is shared by every shadow instance and every
             * test in the run; callers must clear it before they count jobs.
             */
            val jobs = mutableListOf<String>()
        }
    }

    @Test
    fun windowPrintBridgeAndPrintLinkPrintTheWebView() {
        RecordingPrintManager.jobs.clear()
        val activity = launchWeb().get()
        val web = activity.webView

        (shadowOf(web).getJavascriptInterface("AndroidPrint") as PrintJsInterface).onPrintTriggered()
        assertEquals(listOf("Document"), RecordingPrintManager.jobs)

        // The true result means the client consumed the javascript: URL instead of letting the
        // WebView load it, and the second recorded job shows that consuming it also printed.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("javascript:window.print()")))
        assertEquals(listOf("Document", "Document"), RecordingPrintManager.jobs)
    }
}
