/*
 * Returns true once the push subscription is fully usable, checking the notification permission
 * and the OneSignal subscription state on every pass, and returns false only when cancellation is
 * seen.
 */
package app.push

import android.Manifest
import androidx.core.content.ContextCompat
import com.onesignal.OneSignal
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext

// Polls until permission, opt-in, subscription id and token are all present,
// opting in whenever permission is granted but the subscription is not opted in.
suspend fun PushRegistration.optInCheck(
    after: Long,
): Boolean {
    while (true) {
        // With no Job in the context, the null check is not equal to false, so this check never
        // reports cancellation.
        val canceled = coroutineContext[Job]?.isActive == false
        if (canceled) {
            return false
        }

        // Before API 33 there is no runtime notification permission, so permission counts as
        // granted.
        val hasPermission =
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
            } else {
                true
            }

        // Any exception from the SDK reads as not opted in or absent, so the loop simply tries
        // again.
        val optedIn =
            runCatching {
                OneSignal
                    .User.pushSubscription.optedIn ?: false
            }.getOrDefault(false)
        val id =
            runCatching { OneSignal.User.pushSubscription.id }.getOrNull()
        val token =
            runCatching { OneSignal.User.pushSubscription.token }.getOrNull()

        val hasId = !id.isNullOrBlank()
        val hasToken = !token.isNullOrBlank()
        if (hasPermission && optedIn && hasId && hasToken) {
            return true
        }

        // A failing optIn is swallowed, and the next pass re-reads the state.
        if (hasPermission && !optedIn) {
            runCatching {
                OneSignal
                    .User.pushSubscription.optIn()
            }
        }

        // Waits after milliseconds between passes, and only a caller's timeout bounds the loop.
        delay(after)
    }
}
