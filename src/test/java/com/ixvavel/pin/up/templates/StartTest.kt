/*
 * Robolectric tests of app start-up. They expect the Application to have set up OneSignal and the
 * attribution component before any activity runs. The launcher asks once for the notification
 * permission, stores an install UUID and passes it on to PreLoaderActivity. PushRegistration
 * records a UUID as ready only once that permission is held. Conversion data reaches attribution
 * through a system property naming a JSON file, and the @After method clears that property so it
 * cannot carry into the next test.
 */
package com.ixvavel.pin.up.templates

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.push.PushRegistration
import app.storage.PrefsStore
import com.ixvavel.pin.up.templates.screens.MainActivity
import com.onesignal.OneSignal
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** App start and launcher screen with push registration. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * A getter, so each access returns the Application that Robolectric built for the current
     * test; the cast throws ClassCastException if that Application is not an App.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @After
    fun clearSettings() {
        System.clearProperty("appsflyer.conversion")
    }

    @Test
    fun appStartInitsPushAndResolvesConversionOnceAnActivityRuns() {
        // Both checks run before any activity is built, so they depend only on the Application's
        // own start-up.
        assertEquals("00000000-0000-4000-8000-000000000001", OneSignal.appId)
        assertTrue(app.attribution.initialized)
        val conversion = File.createTempFile("conversion", ".json")
        conversion.writeText("""{"pp_domain":"promo.example.com","campaign_id":"c7","sub_id_1":"s1"}""")
        // The property is set before PreLoaderActivity is built so the conversion file is there
        // when the activity starts. The assertions below show pp_domain surfacing as
        // snapshot.domain and campaign_id as the stored campaignId.
        System.setProperty("appsflyer.conversion", conversion.path)

        Robolectric.buildActivity(PreLoaderActivity::class.java).setup()

        // runBlocking waits on awaitAttribution with the 1_000 passed in; the safe call means a
        // missing snapshot fails the equality check instead of throwing.
        val result = runBlocking { app.attribution.awaitAttribution(1_000) }
        assertEquals("promo.example.com", result.snapshot?.domain)
        assertEquals("c7", PrefsStore(app, 2).loadSnapshot()?.campaignId)
    }

    @Test
    fun launcherAsksNotificationPermissionOnceThenRegistersAndOpensPreLoader() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(first).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // -1 is a denial, yet the following assertions show the launcher still opens the
        // pre-loader and finishes.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))

        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PreLoaderActivity::class.java.name, opened.component?.className)
        // The UUID is read back from the activity's prefs and must equal the extra, so the
        // pre-loader receives the same value that was persisted.
        val uuid = first.getPrefs().getString("install_uuid", null)
        assertEquals(uuid, opened.getStringExtra("extra_install_uuid"))
        assertTrue(first.isFinishing)

        // A second launch keeps the UUID and does not ask again.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Null means the second launch makes no permission request, even though the first launch
        // was denied.
        assertNull(shadowOf(second).lastRequestedPermission)
        assertEquals(uuid, shadowOf(app).nextStartedActivity.getStringExtra("extra_install_uuid"))
    }

    @Test
    fun registrationMarksUuidReadyOnlyAfterOptIn() {
        val prefs = app.getSharedPreferences("push_test", Context.MODE_PRIVATE)
        val registration = PushRegistration(app, prefs)
        // awaitPushReady suspends, so it is launched on appScope and the test moves it forward by
        // idling the main looper.
        app.appScope.launch { registration.awaitPushReady("denied-uuid") }
        // 100 seconds of fake time pass without the permission; the UUID must then be neither
        // stored nor set as OneSignal's external id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100))
        assertNull(prefs.getString("push_ready_uuid", null))
        assertNotEquals("denied-uuid", OneSignal.externalId)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.appScope.launch { registration.awaitPushReady("granted-uuid") }
        // With the permission granted, 5 seconds of idling are enough for the UUID to be stored,
        // set as external id and for the stage tag to be added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("granted-uuid", prefs.getString("push_ready_uuid", null))
        assertEquals("granted-uuid", OneSignal.externalId)
        assertEquals("installed", OneSignal.User.tags["stage"])
    }
}
