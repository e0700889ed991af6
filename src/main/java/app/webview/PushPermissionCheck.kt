/*
 * Polls on a fixed interval until notifications are allowed and the push subscription reports
 * opted in with a non-blank id and token. Each round first checks the Job, then reads the
 * permission and the three subscription values. Any exception from the push SDK counts as not
 * ready. While permission is present but the user is not opted in, it calls optIn on every round.
 */
package app.webview

import android.content.pm.PackageManager
import android.os.Build
import app.compat.FileUriProvider
import app.push.PushSdkHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Repeatedly probes the OS notification permission and push subscription state
 * until push is granted and subscription is active, or the coroutine scope is
 * cancelled. Opts the user in automatically if notifications are permitted.
 */
internal class PushPermissionCheck(
    private val owner: AppLog,
    private val intervalMs: Long
) {
    /** @return `true` once push is granted and subscription is active, `false` if the scope is cancelled first. */
    suspend fun CoroutineScope.check(): Boolean {
        while (true) {
            // Returns false only when an inactive Job is seen at the top of a round. A
            // cancellation during delay throws CancellationException out of check instead.
            if (coroutineContext[Job]?.isActive == false) return false

            // Below SDK 33 this is always false, so only the subscription values decide the
            // result.
            val notificationsDenied = Build.VERSION.SDK_INT >= 33 &&
                    FileUriProvider.checkPermission(
                        owner.context, android.Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED

            val subscribed = runCatching { PushSdkHolder.instance.value.user.pushSubscription.optedIn }.getOrDefault(false)
            val hasSubId = runCatching { !PushSdkHolder.instance.value.user.pushSubscription.id.isNullOrBlank() }.getOrDefault(false)
            val hasToken = runCatching { !PushSdkHolder.instance.value.user.pushSubscription.token.isNullOrBlank() }.getOrDefault(false)

            if (!notificationsDenied && subscribed && hasSubId && hasToken) return true

            // optIn is attempted only when permission is present and optedIn is false, and any
            // failure is ignored. For example, with intervalMs 500 and no token yet, the
            // subscription is checked every 500 ms until the token appears.
            if (!notificationsDenied && !subscribed) {
                runCatching { PushSdkHolder.instance.value.user.pushSubscription.optIn() }
            }

            delay(intervalMs)
        }
    }
}
