/*
 * Works out whether the code is running in the app's main process by comparing the current process
 * name with the process name in the application info. On API 28 and later the name comes from
 * Api28Utils. Before that, it is read through reflection on ActivityThread, and if that gives
 * nothing, it is looked up among the running app processes by pid.
 */
package app.process

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import app.launch.b_2
import app.launch.r_2
import app.launch.x_2

val TAG: String = r_2.f("ProcessUtils")

/**
 * If no name can be found, processName stays null, so the result is true only when
 * applicationInfo.processName is also null.
 */
fun isMainProcess(context: Context, config: b_2): Boolean {
    val processName: String? =
        if (Build.VERSION.SDK_INT >= 28) {
            Api28Utils.getProcessName()
        } else {
            var p: String? = null
            try {
                // Before API 28 the process name is read from ActivityThread via reflection.
                val currentProcessName =
                    Class.forName(
                        "android.app.ActivityThread",
                        false,
                        x_2::class.java.classLoader,
                    ).getDeclaredMethod("currentProcessName").apply {
                        // A null result from invoke throws at !! and lands in the catch, which
                        // leaves p null so that the pid lookup runs.
                        isAccessible = true
                    }.invoke(null)!!
                if (currentProcessName is String) {
                    p = currentProcessName
                }
            } catch (t: Throwable) {
                if (r_2.d().a <= 3) {
                    Log.d(TAG, "Unable to check ActivityThread for processName", t)
                }
            }
            if (p == null) {
                val pid = android.os.Process.myPid()
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // A null runningAppProcesses list, or no entry with this pid, leaves p null.
                p = manager.runningAppProcesses?.find { it.pid == pid }?.processName
            }

            p
        }
    return processName == context.applicationInfo.processName
}
