/*
 * Maps a kind number to one of MainActivity's dependencies when invoked; kind 2 builds a new
 * PushRegistration on every call.
 */
package app.update

import android.content.Context
import app.push.PushRegistration
import com.ixvavel.pin.up.templates.App
import com.ixvavel.pin.up.templates.screens.MainActivity

/** MainActivity's lazy dependencies: 0 the App's coroutine scope, 1 its prefs, 2 push registration. */
class DependencyProvider(private val activity: MainActivity, private val kind: Int) : () -> Any {
    /**
     * Callers cast the Any result to the type their kind yields.
     */
    override fun invoke(): Any =
        when (kind) {
            0 -> (activity.application as App).appScope
            1 -> activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            else -> PushRegistration(activity.applicationContext, activity.getPrefs())
        }
}
