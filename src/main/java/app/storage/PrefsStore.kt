package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.attribution.AttributionSnapshot

/** Prefs store: kind 2 holds the attribution conversion, any other kind the update state. */
class PrefsStore(context: Context, kind: Int = 1) {
    @JvmField
    val prefs: SharedPreferences =
        context.getSharedPreferences(if (kind == 2) "attribution_prefs" else "update_prefs", Context.MODE_PRIVATE)

    /** Saves the entry URL. */
    fun saveEntryUrl(url: String) {
        prefs.edit().putString("saved_url", url).apply()
    }

    /** The stored conversion, or null until one was persisted. */
    fun loadSnapshot(): AttributionSnapshot? {
        if (!prefs.getBoolean("conversion_resolved", false)) return null
        return AttributionSnapshot(
            prefs.getString("domain", null),
            prefs.getString("campaign_id", null),
            prefs.getString("sub_id_1", null),
            prefs.getString("sub_id_2", null),
            prefs.getString("sub_id_3", null),
            prefs.getString("sub_id_4", null),
            prefs.getString("sub_id_5", null),
        )
    }
}
