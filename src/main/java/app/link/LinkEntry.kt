package app.link

import android.content.Context

/** The "link" entry of app_shared_prefs: an entry URL handed to the next launch. */
data class LinkEntry(val url: String?) {
    companion object {
        fun read(context: Context): LinkEntry? =
            context.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE)
                .getString("link", null)?.let { LinkEntry(it) }
    }
}
