/*
 * Waits for the download-complete broadcast with one DownloadManager id, then installs the
 * downloaded APK. If the URI cannot be resolved, it shows a toast and clears the keys that record
 * a pending update. Otherwise it calls UpdateSafetyGuard.beginInstall, streams the file into a
 * PackageInstaller session and commits it with a callback broadcast to InstallResultReceiver. Any
 * exception in the session path ends in an ACTION_VIEW install intent on the same URI.
 */
package app.update

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.ixvavel.pin.up.templates.PreLoaderActivity
import com.ixvavel.pin.up.templates.common.InstallResultReceiver
import guard.UpdateSafetyGuard
import streams.StreamUtils

/**
 * One-shot receiver for an APK download. When its download completes it
 * unregisters itself and hands the local file to the system package installer
 * (PackageInstaller session first, with a plain VIEW fallback).
 */
internal class DownloadCompleteReceiver(
    private val downloadId: Long,
    private val activity: PreLoaderActivity,
    private val downloadManager: DownloadManager,
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent returns. A missing extra gives -1, which passes the check only if
        // downloadId is -1.
        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: return
        if (id != downloadId) return

        try {
            // Unregistering happens before the URI check, so a failed download also stops the
            // receiver. The exception thrown when the receiver is no longer registered is ignored.
            activity.unregisterReceiver(this)
        } catch (e: Exception) {
        }

        val uri: Uri? = downloadManager.getUriForDownloadedFile(downloadId)
        Log.d("PreLoaderActivity", "APK downloaded → uri=$uri")

        if (uri == null) {
            Log.e("PreLoaderActivity", "installApk | uri is null")
            Toast.makeText(
                activity.applicationContext,
                "❌ Update failed. The app was not updated. Please try again.",
                Toast.LENGTH_LONG
            ).show()
            // commit() writes synchronously, so the three pending-update keys are gone before the
            // method returns.
            activity.updatePrefs.prefs.edit()
                .remove("update_pending")
                .remove("pending_from_version")
                .remove("pending_from_code")
                .commit()
            return
        }

        Log.d("PreLoaderActivity", "installApk | uri=$uri")
        UpdateSafetyGuard.beginInstall(activity)

        try {
            val packageInstaller = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            // The session is created outside the inner try. A failure in createSession or
            // openSession skips abandon and close and goes straight to the fallback.
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            try {
                val input = activity.contentResolver.openInputStream(uri)!!
                input.use {
                    // Offset 0 and length -1 write the stream with no declared size.
                    val output = session.openWrite("app_update", 0, -1)
                    output.use {
                        StreamUtils.copyStream(input, output)

                        // fsync runs while the stream is still open, so the written bytes are
                        // persisted before commit.
                        session.fsync(output)
                    }
                }

                // The version name is read before commit, while the current build is still
                // installed, and travels as extra_from_version. Using sessionId as the request
                // code keeps the pending intents of different sessions distinct.
                val fromVersion = UpdateSafetyGuard.getVersionName(activity)

                val callbackIntent =
                    Intent(activity, InstallResultReceiver::class.java)

                callbackIntent.putExtra(
                    "extra_from_version",
                    fromVersion
                )

                // Mutable: the installer fills the status extras into this intent.
                val callbackPi = PendingIntent.getBroadcast(
                    activity,
                    sessionId,
                    callbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_MUTABLE
                )

                // commit returns at once. The outcome arrives later as a broadcast through
                // callbackPi.
                session.commit(callbackPi.intentSender)
            } catch (e: Exception) {
                // Abandoning discards the partly written session, and the rethrow hands control to
                // the outer catch for the fallback. The finally block closes the session on both
                // success and failure.
                session.abandon()
                throw e
            } finally {
                session.close()
            }

            Log.d(
                "PreLoaderActivity",
                "PackageInstaller commit sent | sessionId=$sessionId"
            )
        } catch (e: Exception) {
            Log.e(
                "PreLoaderActivity",
                "PackageInstaller failed → fallback",
                e
            )
            Log.d("PreLoaderActivity", "Fallback install | uri=$uri")

            // The fallback passes the content URI to the system installer UI. The read grant lets
            // that UI open the file, and NEW_TASK starts it in a new task.
            val installIntent = Intent(Intent.ACTION_VIEW)
            installIntent.setDataAndType(
                uri,
                "application/vnd.android.package-archive"
            )
            installIntent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            )
            activity.startActivity(installIntent)
        }
    }
}
