/*
 * Handles DownloadManager's completion broadcast for the update APK. It checks the download id and
 * looks up the downloaded file's Uri. It then either starts installation or opens the
 * unknown-sources settings page. In the second case it leaves apkUri and awaitingInstallPermission
 * on the activity for the install after the user returns.
 */
package app.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.TextView
import com.ixvavel.pin.up.templates.R
import com.ixvavel.pin.up.templates.screens.UpdateActivity

/**
 * Completion of the update screen's APK download: launches the installer, or first asks for the
 * install-unknown-apps permission, after which UpdateActivity.onResume installs.
 */
class UpdateReceiver(private val activity: UpdateActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as -1, so broadcasts for other downloads return early.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != activity.downloadId) return
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = manager.getUriForDownloadedFile(activity.downloadId)
        Log.d("UpdateActivity", "APK downloaded → uri=$uri")
        // A null Uri means the file is not available; clearing installInProgress lets
        // UpdateDownloadClickListener run again.
        if (uri == null) {
            activity.findViewById<TextView>(R.id.description).text = "Download failed. Please try again."
            activity.installInProgress = false
            return
        }
        activity.apkUri = uri
        if (activity.packageManager.canRequestPackageInstalls()) {
            activity.launchInstaller(uri)
        } else {
            activity.awaitingInstallPermission = true
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName)),
            )
        }
    }
}
