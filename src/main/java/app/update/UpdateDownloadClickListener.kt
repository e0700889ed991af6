/*
 * Starts the update APK download from the screen's apkUrl and arms an UpdateReceiver for its
 * completion. A click disables the screen's buttons and sets installInProgress on the activity. It
 * also stores the download id and the receiver on the activity, so UpdateReceiver can match the
 * completion broadcast.
 */
package app.update

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.TextView
import com.ixvavel.pin.up.templates.screens.UpdateActivity

/** Update button: downloads the APK and waits for it with an [UpdateReceiver]. */
class UpdateDownloadClickListener(
    private val activity: UpdateActivity,
    private val primaryButton: TextView,
    private val descriptionView: TextView,
    private val skipButton: View,
    private val closeButton: View,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The flag turns repeat taps into no-ops until UpdateReceiver clears it after a failed
        // download.
        if (activity.installInProgress) return
        activity.installInProgress = true
        primaryButton.isEnabled = false
        skipButton.isEnabled = false
        closeButton.isEnabled = false
        primaryButton.text = "Downloading…"
        descriptionView.text = "Downloading update, please wait…"
        Log.d("UpdateActivity", "Downloading APK → '${activity.apkUrl}'")
        val request = DownloadManager.Request(Uri.parse(activity.apkUrl))
            .setTitle("App update")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk")
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id must be stored before the receiver is registered, because UpdateReceiver ignores
        // broadcasts carrying any other id.
        activity.downloadId = manager.enqueue(request)
        val receiver = UpdateReceiver(activity)
        activity.downloadReceiver = receiver
        // The filter matches every completed download on the device, not just this one, hence the
        // id check in the receiver; it is exported so the system's broadcast can reach it.
        activity.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
    }
}
