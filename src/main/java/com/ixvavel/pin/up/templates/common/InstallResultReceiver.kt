package com.ixvavel.pin.up.templates.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast
import app.storage.PrefsStore

/**
 * Result of the update's PackageInstaller session: asks the user to confirm when the installer
 * needs it; on a final status the pending update is cleared, and a failure is shown.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        Log.d("InstallResultReceiver", "status=$status from=${intent.getStringExtra("extra_from_version")}")
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        PrefsStore(context).prefs.edit().remove("update_pending").remove("pending_from_version").remove("pending_from_code").apply()
        if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, "❌ Update failed. The app was not updated. Please try again.", Toast.LENGTH_LONG).show()
        }
    }
}
