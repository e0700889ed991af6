package guard

import android.content.Context
import app.storage.PrefsStore

/** Marks an update as pending while it installs, with the version it updates from. */
object UpdateSafetyGuard {
    fun beginInstall(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        PrefsStore(context).prefs.edit()
            .putBoolean("update_pending", true)
            .putString("pending_from_version", info.versionName)
            .putLong("pending_from_code", info.longVersionCode)
            .commit()
    }

    fun getVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
