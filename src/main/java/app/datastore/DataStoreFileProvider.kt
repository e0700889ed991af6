/*
 * Resolves, on each call, the preferences file datastore/firebase_session_settings.preferences_pb
 * under the application context's files directory.
 */
package app.datastore

import android.content.Context
import java.io.File
import kotlin.jvm.functions.Function0

class DataStoreFileProvider(
    private val context: Context,
    private val settings: SettingsDataStore
) : Function0<File> {
    final override fun invoke(): File {
        val fileName = "firebase_session_settings" + ".preferences_pb"
        return File(context.applicationContext.filesDir, "datastore/" + fileName)
    }
}
