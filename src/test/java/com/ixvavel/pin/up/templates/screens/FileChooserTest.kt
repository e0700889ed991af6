/*
 * Robolectric tests of the main WebView's file chooser, with onShowFileChooser called using fixed
 * image params. The activity first requests the two media-read permissions under request code
 * 2001. Only once both are granted does it open the ACTION_GET_CONTENT picker under 1001. Picked
 * URIs, or null, then go back to the page's ValueCallback. received keeps every callback value in
 * order, so one list checks several picks.
 */
package com.ixvavel.pin.up.templates.screens

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    /**
     * The two permissions the chooser requests, in the order the assertion expects.
     */
    private val media = arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
    /**
     * Each ValueCallback call appends its URIs as a list, or null when the page received nothing.
     */
    private val received = mutableListOf<List<Uri>?>()
    private lateinit var activity: WebViewActivity

    @Before
    fun setUp() {
        activity = launchWeb().get()
    }

    /** The page's <input type=file> asks the main WebView's chrome client for files. */
    private fun showChooser() = activity.webView.webChromeClient!!.onShowFileChooser(
        activity.webView, ValueCallback { received += it?.toList() }, ImageParams()
    )

    @Test
    fun pickerWaitsForTheMediaPermissions() {
        // Returning true tells WebView the callback was kept and will be answered later.
        assertTrue(showChooser())
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(2001, asked.requestCode)
        assertArrayEquals(media, asked.requestedPermissions)
        // only the system permission dialog is started, not the picker
        assertEquals(2001, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // The check above takes the permission dialog off the queue, since the shadow records it
        // as an activity started for result with code 2001; null here means no picker was started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Both denied: a toast is shown and the picker is not opened.
        activity.onRequestPermissionsResult(2001, media, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Разрешение на доступ к фото отклонено", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        activity.onRequestPermissionsResult(2001, media, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, picker.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("image/*", picker.intent.type)
    }

    @Test
    fun pickedUrisReachThePageCallback() {
        // With the permissions already held, each chooser call starts the picker at once, which
        // pick relies on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*media)
        val first = Uri.parse("content://media/external/images/1")
        val second = Uri.parse("content://media/external/images/2")
        fun pick(resultCode: Int, data: Intent?) {
            showChooser()
            // The result is delivered against the picker intent just started, so each pick answers
            // exactly one chooser call.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        }

        // clipData with two items yields both URIs, a data URI alone yields one, and a canceled
        // result with no intent yields null.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) } })
        pick(Activity.RESULT_OK, Intent().setData(first))
        pick(Activity.RESULT_CANCELED, null)

        assertEquals(listOf(listOf(first, second), listOf(first), null), received)
    }

    /**
     * Minimal params: multiple selection of images, no capture and a bare GET_CONTENT intent.
     */
    private class ImageParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
