/*
 * Robolectric tests of the in-app update flow. A remote-config set-up and an offline
 * PreLoaderActivity let UpdateDecisionHandler start UpdateActivity, whose result is then handed
 * back to the pre-loader by hand. The tests drive the update screen's buttons, the DownloadManager
 * request for the APK, the ACTION_DOWNLOAD_COMPLETE broadcast, the unknown-sources settings step
 * and the PackageInstaller session whose status reaches InstallResultReceiver. Shared state sits
 * in the pre-loader's update prefs (skipped_version, update_pending) and in the shadow
 * DownloadManager's request list.
 */
package com.ixvavel.pin.up.templates

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import app.update.UpdateDecisionHandler
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvavel.pin.up.templates.common.InstallResultReceiver
import com.ixvavel.pin.up.templates.screens.UpdateActivity
import com.ixvavel.pin.up.templates.screens.WebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

/** Update screen and APK install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Shadow of the app's DownloadManager; getRequest(id) and requestCount expose what the code
     * under test enqueued.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    /**
     * Kept as a field so a test can recreate the same pre-loader after offeredUpdate has returned.
     */
    private lateinit var preLoaderController: ActivityController<PreLoaderActivity>

    @After
    fun clearSettings() {
        System.clearProperty("remoteconfig.url")
    }

    /** An offline pre-loader that the update decision sends to the update screen. */
    private fun offeredUpdate(force: Boolean): Pair<PreLoaderActivity, Intent> {
        // Version code 2 is the value the skip test later finds as skipped_version. The title,
        // description and button keys supply the texts asserted on the update screen, and force
        // sets whether skip and close are shown.
        PreLoaderTest.remoteConfig(
            "com_latest_version_code" to 2, "com_apk_url" to APK, "com_force_update" to force, "com_remind_after_days" to 3,
            "com_main_url" to "https://rc.example.com/", "com_update_title" to "New", "com_update_description" to "Faster",
            "com_update_primary_button" to "Update now", "com_update_secondary_button" to "Later",
            "com_show_skip_button" to true, "com_show_close_button" to true,
        )
        // The network is switched off before setup, because setup runs the pre-loader's start-up
        // with whatever state is in place.
        AppRun.setNetwork(false)
        preLoaderController = Robolectric.buildActivity(PreLoaderActivity::class.java).setup()
        val preLoader = preLoaderController.get()
        // Constructing the handler is what makes the decision; the instance is not kept, and the
        // activity it starts is taken from the app's started-activity queue.
        UpdateDecisionHandler(preLoader, FirebaseRemoteConfig.getInstance(), true)
        return preLoader to shadowOf(app).nextStartedActivity
    }

    /**
     * setup runs create, start and resume, so the returned activity has its views inflated.
     */
    private fun screen(intent: Intent): ActivityController<UpdateActivity> =
        Robolectric.buildActivity(UpdateActivity::class.java, intent).setup()

    /**
     * Reads the view's text as a String; it throws if the id does not belong to a TextView.
     */
    private fun UpdateActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun updateScreenShowsItsTextsAndSkipLeadsOnToTheStartUrl() {
        val (preLoader, intent) = offeredUpdate(force = false)
        val update = screen(intent).get()
        assertEquals(View.VISIBLE, update.findViewById<View>(R.id.btn_skip).visibility)
        assertEquals("New", update.text(R.id.title))
        assertEquals("Faster", update.text(R.id.description))
        assertEquals("Update now", update.text(R.id.btn_update))
        // The skip button is a ViewGroup whose first child is the TextView holding the
        // secondary-button label.
        assertEquals("Later", (update.findViewById<View>(R.id.btn_skip) as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text })

        update.findViewById<View>(R.id.btn_skip).performClick()
        assertTrue(update.isFinishing)
        // Skip finishes the screen with RESULT_CANCELED; the pre-loader's handling of that result
        // is what records the skipped version.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).resultCode)
        // Robolectric does not pass one activity's result to another, so it is delivered by hand;
        // idling then runs the pre-loader's follow-up, which opens WebViewActivity.
        shadowOf(preLoader).receiveResult(intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()

        // 2 comes from com_latest_version_code; -1 is only the default returned when the key is
        // absent.
        assertEquals(2, preLoader.updatePrefs.prefs.getInt("skipped_version", -1))
        assertEquals(WebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun forcedUpdateHidesSkipAndCloseAndBlocksBack() {
        val update = screen(offeredUpdate(force = true).second).get()
        assertEquals(View.GONE, update.findViewById<View>(R.id.btn_skip).visibility)
        assertEquals(View.GONE, update.findViewById<View>(R.id.btn_close).visibility)
        // Back goes through the dispatcher, so any callback the screen registered handles it; a
        // forced update must stay open.
        update.onBackPressedDispatcher.onBackPressed()
        assertFalse(update.isFinishing)
    }

    @Test
    fun updateDownloadsTheApkThenInstallsOnceInstallsArePermitted() {
        val controller = screen(offeredUpdate(force = false).second)
        val update = controller.get()
        // The click enqueues a request for the configured APK URL under update.downloadId and
        // leaves the button disabled.
        update.findViewById<View>(R.id.btn_update).performClick()
        assertEquals(APK, shadowOf(downloads.getRequest(update.downloadId)).uri.toString())
        assertFalse(update.findViewById<View>(R.id.btn_update).isEnabled)

        shadowOf(downloads.getRequest(update.downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // With installs from unknown sources not allowed, download completion opens
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES instead of the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, update.downloadId))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands in for the user coming back from settings; on resume the
        // now-permitted install starts an intent carrying apkUri and the APK mime type.
        controller.pause().resume()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(update.apkUri, installer.data)
    }

    @Test
    fun preLoaderInstallPathUsesPackageInstallerAndClearsPendingWhenNoFile() {
        val (preLoader, intent) = offeredUpdate(force = false)
        val prefs = preLoader.updatePrefs.prefs
        // An OK result makes the pre-loader enqueue the APK itself. Shadow request ids count up
        // from 0, so the newest one is requestCount - 1.
        shadowOf(preLoader).receiveResult(intent, Activity.RESULT_OK, null)
        val id = downloads.requestCount.toLong() - 1
        assertEquals(APK, shadowOf(downloads.getRequest(id)).uri.toString())

        // update_pending is set by hand so the test can see the completion handler remove it.
        prefs.edit().putBoolean("update_pending", true).apply()
        fun complete(download: Long) =
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download))
        // The shadow has no file for this download, so completion clears update_pending and shows
        // the failure toast.
        complete(id)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.contains("update_pending"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Update failed"))

        shadowOf(preLoader).receiveResult(intent, Activity.RESULT_OK, null)
        shadowOf(downloads.getRequest(id + 1)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        val file = app.getSystemService(DownloadManager::class.java).getUriForDownloadedFile(id + 1)
        // Registering 16 bytes at the downloaded file's URI gives the install path something to
        // read, so the install goes through a PackageInstaller session.
        shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream(ByteArray(16)))
        complete(id + 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(app).nextStartedActivity) // no fallback VIEW: the session was committed

        // the installer fills its status into the session's callback: the result receiver reads it
        prefs.edit().putBoolean("update_pending", true).apply()
        ShadowToast.reset()
        // FLAG_NO_CREATE only looks up an existing PendingIntent. The lookup therefore fails
        // unless the install registered one for InstallResultReceiver with the session id as
        // request code; the test then fires it with STATUS_SUCCESS.
        val session = app.packageManager.packageInstaller.mySessions.last().sessionId
        val callback = Intent(app, InstallResultReceiver::class.java)
        PendingIntent.getBroadcast(app, session, callback, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.contains("update_pending"))
        // A successful status clears update_pending and shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun acceptedUpdateStillDownloadsWhenThePreLoaderWasRecreated() {
        val intent = offeredUpdate(force = false).second
        // recreate gives a new pre-loader instance, and the OK result arrives through
        // updateRequestCode; the APK must still be enqueued.
        val preLoader = preLoaderController.recreate().get()
        shadowOf(preLoader).callOnActivityResult(preLoader.updateRequestCode, Activity.RESULT_OK, null)
        assertEquals(APK, shadowOf(downloads.getRequest(downloads.requestCount.toLong() - 1)).uri.toString())
    }

    companion object {
        /**
         * The URL every enqueued APK request is compared against.
         */
        const val APK = "https://example.com/app.apk"
    }
}
