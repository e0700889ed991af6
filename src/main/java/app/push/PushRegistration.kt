/*
 * Runs one-time push setup for a uuid by waiting for the OneSignal subscription to become ready,
 * then logging in with the uuid as external id and tagging the user as installed. Progress is kept
 * in SharedPreferences, so later calls with the same uuid skip both the waiting and any SDK call
 * already done.
 */
package app.push

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.onesignal.OneSignal
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class PushRegistration(
    val context: Context,
    val prefs: SharedPreferences,
) {
    suspend fun awaitPushReady(expectedUuid: String) {
        // Readiness is already recorded for this uuid, so only the two setters run, and they skip
        // themselves if already done.
        if (prefs.getString(KEY_READY_UUID, null) == expectedUuid) {
            setExternalId(expectedUuid)
            setInstalledTag(expectedUuid)
            return
        }

        // The pending uuid is removed only on success, so after every attempt fails it stays
        // stored.
        val pendingEditor = prefs.edit()
        pendingEditor.putString(KEY_PENDING_UUID, expectedUuid)
        pendingEditor.apply()

        // The first try waits 2.5 s, then polls every 500 ms for up to 20 s. Three retries then
        // wait 10 s each and poll for up to 15 s each, giving at most 2.5 + 20 + 3 × 25 = 97.5 s
        // of waiting.
        delay(2500)
        val isReady = awaitPushOptIn(20000, 500)
        if (isReady) {
            setExternalId(expectedUuid)
            setInstalledTag(expectedUuid)
            val editor = prefs.edit()
            editor.putString(KEY_READY_UUID, expectedUuid)
            editor.remove(KEY_PENDING_UUID)
            editor.apply()
            return
        }

        repeat(3) {
            delay(10_000)
            if (awaitPushOptIn(15_000, 500)) {
                setExternalId(expectedUuid)
                setInstalledTag(expectedUuid)
                val editor = prefs.edit()
                editor.putString(KEY_READY_UUID, expectedUuid)
                editor.remove(KEY_PENDING_UUID)
                editor.apply()
                return
            }
        }

        Log.w(TAG, "Push subscription is not ready after retries")
    }

    fun setExternalId(uuid: String) {
        // The uuid is stored only after login returns without throwing, so a failed login is tried
        // again on the next call.
        if (prefs.getString(KEY_EXTERNAL_ID, null) == uuid) return
        runCatching {
            OneSignal.login(uuid)
            val editor = prefs.edit()
            editor.putString(KEY_EXTERNAL_ID, uuid)
            editor.apply()
        }.onFailure { error ->
            Log.e(TAG, "Failed to set external id", error)
        }
    }

    fun setInstalledTag(uuid: String) {
        if (prefs.getString(KEY_INSTALLED_TAG_UUID, null) == uuid) return
        runCatching {
            OneSignal.User.addTag("stage", "installed")
            val editor = prefs.edit()
            editor.putString(KEY_INSTALLED_TAG_UUID, uuid)
            editor.apply()
        }.onFailure { error ->
            Log.e(TAG, "Failed to set installed tag", error)
        }
    }

    /**
     * A timeout makes withTimeoutOrNull return null, which maps to false, just like a cancelled
     * optInCheck.
     */
    suspend fun awaitPushOptIn(
        timeoutMs: Long,
        pollMs: Long,
    ): Boolean =
        withTimeoutOrNull(timeoutMs) {
            optInCheck(pollMs)
        } ?: false

    private companion object {
        const val TAG = "PushRegistration"
        const val KEY_READY_UUID = "push_ready_uuid"
        const val KEY_PENDING_UUID = "push_pending_uuid"
        const val KEY_EXTERNAL_ID = "external_id_uuid"
        const val KEY_INSTALLED_TAG_UUID = "installed_tag_uuid"
    }
}
