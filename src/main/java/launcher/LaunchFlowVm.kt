package launcher

import app.launch.LaunchFlowLambda
import app.link.LinkEntry
import app.update.UpdateDecisionHandler
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvavel.pin.up.templates.PreLoaderActivity
import model.UpdateConfig

/** Joins the update decision (no update info yet) and, after it, the start URL choice. */
class LaunchFlowVm(private val remoteConfig: FirebaseRemoteConfig, private val updateInfo: UpdateConfig?) {
    suspend fun processLaunchFlow(activity: PreLoaderActivity) {
        if (updateInfo == null) {
            UpdateDecisionHandler(activity, remoteConfig, true)
        } else {
            LaunchFlowLambda(2, activity, LinkEntry.read(activity), remoteConfig)()
        }
    }
}
