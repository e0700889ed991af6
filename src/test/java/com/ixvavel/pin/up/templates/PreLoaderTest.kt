/*
 * Robolectric tests of the pre-loader's launch path: the no-internet retry screen, the
 * remote-config update decision and the choice of start URL. Each test writes remote-config values
 * to a temporary JSON file through remoteConfig and sets the network with AppRun.setNetwork. It
 * then either lets PreLoaderActivity run on its own, or drives LaunchFlowVm and
 * UpdateDecisionHandler directly on an offline pre-loader. Outcomes are read from the next started
 * Intent and from the update prefs. Those prefs keep their values across the steps of one test, so
 * the order of steps inside a test matters.
 */
package com.ixvavel.pin.up.templates

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.attribution.AttributionSnapshot
import app.update.UpdateDecisionHandler
import app.webview.BrandingConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvavel.pin.up.templates.screens.UpdateActivity
import com.ixvavel.pin.up.templates.screens.WebViewActivity
import kotlinx.coroutines.runBlocking
import launcher.LaunchFlowVm
import model.UpdateConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Pre-loader and no-internet screen, update decision, start URL. */
@RunWith(RobolectricTestRunner::class)
class PreLoaderTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val rc get() = FirebaseRemoteConfig.getInstance()
    /**
     * The query tail expected on every built start URL: both external_id and mgapp carry the fixed
     * ANDROID_ID set in device().
     */
    private val tail = "external_id=$ANDROID_ID&mgapp=templates-$ANDROID_ID"

    @Before
    fun device() {
        // Fixing the device id before each test makes the expected tail known in advance.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    @After
    fun clearSettings() {
        // System properties outlive a single test, so the config file path is removed to keep one
        // test's values out of the next.
        System.clearProperty("remoteconfig.url")
    }

    /** A pre-loader left on its no-internet screen, so that nothing runs until the test says. */
    private fun offlinePreLoader(): PreLoaderActivity {
        // Set before setup, so the pre-loader's first connectivity check already sees no network.
        AppRun.setNetwork(false)
        return Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
    }

    /** Runs the main looper until the app starts an activity (the config fetch runs on IO). */
    private fun awaitStarted(): Intent? {
        // Gives up after 100 rounds of a looper idle plus a 20 ms sleep, about 2 s in all, and
        // returns null; tests use that null to assert that nothing started.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // Reading nextStartedActivity takes the Intent off Robolectric's queue, so each start
            // is seen only once.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun config(version: Int = 1, apkUrl: String = APK, force: Boolean = false, resetDomains: Boolean = false) =
        UpdateConfig(version, apkUrl, force, 3, "https://rc.example.com/", resetDomains, true, true, "t", "d", "p", "s")

    @Test
    fun noInternetShowsRetryScreenWhoseUpdateButtonFetchesConfigOnceOnline() {
        remoteConfig("com_main_url" to "https://rc.example.com/")
        val activity = offlinePreLoader()
        // The offline screen offers Update as its retry button and hides Skip.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_update).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_skip).visibility)

        activity.findViewById<View>(R.id.btn_update).performClick()
        // Still offline, the retry click must start nothing, so awaitStarted runs its full wait
        // and returns null.
        assertNull(awaitStarted())
        AppRun.setNetwork(true)
        // Now online, the same button fetches the config and, with no latest version set, goes on
        // to the web view.
        activity.findViewById<View>(R.id.btn_update).performClick()

        assertEquals(WebViewActivity::class.java.name, awaitStarted()?.component?.className)
    }

    @Test
    fun newerRemoteVersionOpensUpdateScreenWithItsTexts() {
        // A latest version of 2 with a valid APK URL and the force flag must lead to the update
        // screen.
        remoteConfig("com_latest_version_code" to 2, "com_apk_url" to APK, "com_update_title" to "New", "com_force_update" to true)
        AppRun.setNetwork(true)
        Robolectric.buildActivity(PreLoaderActivity::class.java).setup()

        val update = awaitStarted()!!
        assertEquals(UpdateActivity::class.java.name, update.component?.className)
        // The update screen receives its texts, APK URL and force flag as Intent extras.
        assertEquals("New", update.getStringExtra("updateTitle"))
        assertEquals(APK, update.getStringExtra("apkUrl"))
        assertTrue(update.getBooleanExtra("force", false))
    }

    @Test
    fun chosenUrlOpensWebViewWithUrlAndData() {
        // The value " a, ,b" is expected to be split on commas, trimmed and stripped of blanks,
        // giving [a, b].
        remoteConfig("com_main_url" to "https://rc.example.com/start", "com_data" to " a, ,b")
        AppRun.setNetwork(true)
        val activity = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()

        val web = awaitStarted()!!
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        // The start path has no query, so the tail is appended after a question mark.
        assertEquals("https://rc.example.com/start?$tail", web.getStringExtra("url"))
        assertEquals(arrayListOf("a", "b"), web.getStringArrayListExtra("data"))
        // The pre-loader finishes itself after handing off to the web view.
        assertTrue(activity.isFinishing)
    }

    private fun startUrl(activity: PreLoaderActivity): String? {
        // A non-null config makes LaunchFlowVm skip the update decision and go straight to the
        // start URL choice.
        runBlocking { LaunchFlowVm(rc, config()).processLaunchFlow(activity) }
        // Returns null when no activity was started, as happens for a refused URL.
        return shadowOf(app).nextStartedActivity?.getStringExtra("url")
    }

    @Test
    fun startUrlPriority() {
        remoteConfig("com_main_url" to "https://rc.example.com/")
        app.attribution.tryResolve(AttributionSnapshot(" promo.example.com ", "/c7/", "s1", null, null, null, null), false)
        val activity = offlinePreLoader()
        // The update prefs hold saved_url, so the test can check what the launch flow stored.
        val saved = activity.updatePrefs.prefs

        // Attribution URL from domain + campaign id + sub ids, saved as the entry URL.
        assertEquals("https://promo.example.com/c7/?subId1=s1&$tail", startUrl(activity))
        // The attribution URL is stored as the entry URL, so later launches reuse it.
        assertEquals("https://promo.example.com/c7/?subId1=s1&$tail", saved.getString("saved_url", null))
        // A complete saved URL is used as it is.
        activity.updatePrefs.saveEntryUrl("https://saved.example.com/?external_id=x&mgapp=y")
        // A saved URL that already has external_id and mgapp wins over attribution and is returned
        // unchanged.
        assertEquals("https://saved.example.com/?external_id=x&mgapp=y", startUrl(activity))
        // A legacy saved URL is rebuilt with external_id, mgapp and the sub ids, once.
        activity.updatePrefs.saveEntryUrl("https://saved.example.com/p")
        assertEquals("https://saved.example.com/p?$tail&subId1=s1", startUrl(activity))
        // The rebuilt URL replaces the stored one, which is why the rebuild happens only once.
        assertEquals("https://saved.example.com/p?$tail&subId1=s1", saved.getString("saved_url", null))
        // The fixed branding URL comes first.
        PreLoaderActivity::class.java.getDeclaredField("config").apply { isAccessible = true }
            .set(activity, BrandingConfig("https://brand.example.com/", "templates", "", "mgapp", ""))
        // With a branding URL written into the private config field, it takes priority over the
        // saved URL and gets the sub ids before the tail.
        assertEquals("https://brand.example.com/?subId1=s1&$tail", startUrl(activity))
    }

    @Test
    fun remoteConfigUrlIsTheFallbackAndNonHttpIsRefused() {
        remoteConfig("com_main_url" to "https://rc.example.com/")
        val activity = offlinePreLoader()
        // Without attribution or a saved URL, the start URL is the remote-config main URL plus the
        // tail.
        assertEquals("https://rc.example.com/?$tail", startUrl(activity))
        // The fallback URL is not saved as the entry URL.
        assertNull(activity.updatePrefs.prefs.getString("saved_url", null))

        remoteConfig("com_main_url" to "ftp://rc.example.com/")
        // A main URL that is not http or https is refused, so nothing starts.
        assertNull(startUrl(activity))
    }

    private fun decide(activity: PreLoaderActivity, vararg values: Pair<String, Any>): Intent? {
        // Each call fetches a fresh config with a 3-day remind period plus the given values; the
        // prefs left by earlier calls carry over.
        remoteConfig("com_main_url" to "https://rc.example.com/", "com_remind_after_days" to 3, *values)
        // The handler is only constructed and its result is never used; the outcome is seen only
        // through the activity it starts.
        UpdateDecisionHandler(activity, rc, true)
        return awaitStarted()
    }

    @Test
    fun updateDecisionRules() {
        val activity = offlinePreLoader()
        val prefs = activity.updatePrefs.prefs
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 86_400_000L
        // Marks version 2 as skipped just now, the state from which the rules below start.
        prefs.edit().putInt("skipped_version", 2).putLong("last_skip_time", System.currentTimeMillis()).apply()

        // Skipped within the remind period: proceed to the start URL.
        assertEquals(WebViewActivity::class.java.name, decide(activity, "com_latest_version_code" to 2, "com_apk_url" to APK)?.component?.className)
        // After the remind period it is offered again.
        prefs.edit().putLong("last_skip_time", System.currentTimeMillis() - 4 * day).apply()
        // Four days ago is past the 3-day remind period, so version 2 is offered again.
        val shown = decide(activity, "com_latest_version_code" to 2, "com_apk_url" to APK)
        assertEquals(UpdateActivity::class.java.name, shown?.component?.className)
        // The default of true would expose a missing extra, so reading false proves that force was
        // sent as false.
        assertFalse(shown!!.getBooleanExtra("force", true))
        // An invalid apk_url proceeds.
        assertEquals(WebViewActivity::class.java.name, decide(activity, "com_latest_version_code" to 2, "com_apk_url" to "apk")?.component?.className)
        // Up to date clears the skip.
        decide(activity, "com_latest_version_code" to 1)
        // A latest version of 1 counts as up to date and removes skipped_version.
        assertFalse(prefs.contains("skipped_version"))
        // reset_domains clears the saved entry URL.
        activity.updatePrefs.saveEntryUrl("https://saved.example.com/")
        // reset_domains true removes saved_url even though no update is offered.
        decide(activity, "com_reset_domains" to true)
        assertNull(prefs.getString("saved_url", null))
    }

    companion object {
        /**
         * Same id AppRun sets, so both see the same device.
         */
        const val ANDROID_ID = "5f2b9c0e7a1d4e36"
        const val APK = "https://example.com/app.apk"

        /** Points the remote-config stand-in at a file with these values and fetches it. */
        fun remoteConfig(vararg values: Pair<String, Any>) {
            // Each call writes a new temporary file and points remoteconfig.url at it before
            // fetchAndActivate reads the values.
            val file = File.createTempFile("remote", ".json")
            file.writeText(org.json.JSONObject(mapOf(*values)).toString())
            System.setProperty("remoteconfig.url", file.path)
            FirebaseRemoteConfig.getInstance().fetchAndActivate()
        }
    }
}
