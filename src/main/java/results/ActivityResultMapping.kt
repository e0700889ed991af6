/*
 * Continues MainActivity's start after the notification-permission prompt, whatever the answer
 * was.
 */
package results

import androidx.activity.result.ActivityResultCallback
import com.ixvavel.pin.up.templates.screens.MainActivity

/** MainActivity's notification-permission answer: registration starts and the pre-loader opens. */
class ActivityResultMapping(private val activity: MainActivity) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(granted: Boolean) {
        activity.permissionInFlight = false
        // Uses the UUID stored before the prompt, or else gets one, so registration and the
        // pre-loader share the same value.
        val uuid = activity.pendingInstallUuid ?: activity.getOrCreateInstallUuid()
        activity.startRegistration(uuid)
        activity.launchPreLoader(uuid)
    }
}
