/*
 * Produces one attribution result per process. awaitAttribution answers at once from a completed
 * deferred or from a snapshot returned by store.loadSnapshot(); otherwise it suspends until tryResolve
 * completes the deferred, or until the timeout. tryResolve acts only on its first call, may write
 * the conversion fields once, and then completes the deferred that every waiter shares.
 */
package app.attribution

import android.content.Context
import android.util.Log
import app.storage.PrefsStore
import com.ixvavel.pin.up.templates.App
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Resolves the attribution outcome once per process and persists a fresh conversion.
 */
internal class AttributionResolver(app: App) {
    val context: Context = app.applicationContext
    val store = PrefsStore(context, 2)
    /**
     * Set by the first tryResolve call. Every later call returns early, so the deferred keeps the
     * first snapshot even if a fresher one arrives afterwards.
     */
    private val resolved = AtomicBoolean(false)

    /**
     * Completed once, possibly with null, by the first tryResolve. A null completion reaches
     * waiters as a result with a null snapshot and timedOut false.
     */
    private val conversionSource = CompletableDeferred<AttributionSnapshot?>()
    val started = AtomicBoolean(false)

    suspend fun awaitAttribution(timeoutMs: Long): AttributionAwaitResult {
        if ("YOUR_APPSFLYER_DEV_KEY".isBlank()) {
            return AttributionAwaitResult(snapshot = null, timedOut = false, disabled = true)
        }
        if (conversionSource.isCompleted) {
            return AttributionAwaitResult(snapshot = conversionSource.getCompleted(), timedOut = false, disabled = false)
        }
        // Resolving with persist = false completes the deferred with the stored snapshot, so later
        // waiters get the same value without it being written again.
        store.loadSnapshot()?.let { cached ->
            tryResolve(cached, persist = false)
            return AttributionAwaitResult(snapshot = cached, timedOut = false, disabled = false)
        }
        return try {
            withTimeout(timeoutMs) { conversionSource.await() }.let { snapshot ->
                AttributionAwaitResult(snapshot = snapshot, timedOut = false, disabled = false)
            }
        } catch (_: TimeoutCancellationException) {
            // Read again after the timeout, so a snapshot stored during the wait is still
            // returned. timedOut stays true in both branches.
            val cached = store.loadSnapshot()
            if (cached != null) {
                tryResolve(cached, persist = false)
                AttributionAwaitResult(snapshot = cached, timedOut = true, disabled = false)
            } else {
                AttributionAwaitResult(snapshot = null, timedOut = true, disabled = false)
            }
        }
    }

    fun tryResolve(snapshot: AttributionSnapshot?, persist: Boolean) {
        if (!resolved.compareAndSet(false, true)) {
            Log.d("AppsFlyerAttribution", "tryResolve skipped — already resolved in this process")
            return
        }
        // saved becomes true only when the flag was unset and commit() reported success. commit
        // writes synchronously.
        var saved = false
        if (persist && snapshot != null) {
            val prefs = store.prefs
            // A conversion that was already stored is never overwritten.
            saved = if (!prefs.getBoolean("conversion_resolved", false)) {
                prefs.edit()
                    .putBoolean("conversion_resolved", true)
                    .putString("domain", snapshot.domain)
                    .putString("campaign_id", snapshot.campaignId)
                    .putString("sub_id_1", snapshot.subId1)
                    .putString("sub_id_2", snapshot.subId2)
                    .putString("sub_id_3", snapshot.subId3)
                    .putString("sub_id_4", snapshot.subId4)
                    .putString("sub_id_5", snapshot.subId5)
                    .commit()
            } else {
                false
            }
            Log.d("AppsFlyerAttribution", "Persisted AF conversion success | saved=$saved")
        }
        // Runs even when nothing was written, so waiters are released on every first call,
        // including persist = false or a null snapshot.
        conversionSource.complete(snapshot)
    }

    @Volatile
    var initialized = false
}
