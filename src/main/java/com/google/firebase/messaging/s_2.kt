package com.google.firebase.messaging

import android.content.Context
import android.content.SharedPreferences
import app.attribution.AttributionSnapshot

/** Prefs store: kind 2 holds the attribution conversion, any other kind the update state. */
class s_2(context: Context, kind: Int = 1) {
    @JvmField
    val a: SharedPreferences =
        context.getSharedPreferences(if (kind == 2) "attribution_prefs" else "update_prefs", Context.MODE_PRIVATE)

    /** Saves the entry URL. */
    fun h(url: String) {
        a.edit().putString("saved_url", url).apply()
    }

    /** The stored conversion, or null until one was persisted. */
    fun f(): AttributionSnapshot? {
        if (!a.getBoolean("conversion_resolved", false)) return null
        return AttributionSnapshot(
            a.getString("domain", null),
            a.getString("campaign_id", null),
            a.getString("sub_id_1", null),
            a.getString("sub_id_2", null),
            a.getString("sub_id_3", null),
            a.getString("sub_id_4", null),
            a.getString("sub_id_5", null),
        )
    }
}
