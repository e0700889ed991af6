package guard

import android.content.Context
import com.google.firebase.messaging.s_2

/** Marks an update as pending while it installs, with the version it updates from. */
object UpdateSafetyGuard {
    fun beginInstall(context: Context) {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        s_2(context).a.edit()
            .putBoolean("update_pending", true)
            .putString("pending_from_version", info.versionName)
            .putLong("pending_from_code", info.longVersionCode)
            .commit()
    }

    fun getVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
