/*
 * Launch helpers: reading the bundled branding JSON into a BrandingConfig, and adding attribution
 * sub ids to a start URL.
 */
package util

import android.content.Context
import android.util.Log
import app.attribution.AttributionSnapshot
import app.webview.BrandingConfig
import com.ixvavel.pin.up.templates.PreLoaderActivity
import org.json.JSONObject

object LaunchUtils {
    /** Reads the branding config shipped with the app (assets/branding.json), or null. */
    @JvmStatic
    fun loadBrandingConfig(context: Context): BrandingConfig? =
        try {
            // Any failure, such as a missing asset or malformed JSON, is logged and gives null;
            // absent keys become empty strings through optString.
            val json = JSONObject(context.assets.open("branding.json").bufferedReader().use { it.readText() })
            BrandingConfig(
                appWebviewUrl = json.optString("appWebviewUrl"),
                mgappBase = json.optString("mgappBase"),
                streamId = json.optString("streamId"),
                mgappKey = json.optString("mgappKey"),
                oneSignalAppId = json.optString("oneSignalAppId"),
            )
        } catch (e: Exception) {
            Log.e("LaunchUtils", "branding config not readable", e)
            null
        }

    /** Sets the snapshot's sub ids as query parameters of [url]. */
    @JvmStatic
    fun appendAttributionParams(url: String, snapshot: AttributionSnapshot?): String {
        var result = url
        // A null snapshot leaves url unchanged; otherwise each sub id pair is set in turn,
        // replacing any existing parameter of the same name.
        snapshot?.toSubIdMap()?.forEach { (key, value) ->
            result = PreLoaderActivity.appendOrReplaceQueryParam(result, key, value)
        }
        return result
    }
}
