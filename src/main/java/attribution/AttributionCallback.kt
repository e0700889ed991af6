/*
 * Adapts the attribution SDK's conversion callbacks to the resolver. Success builds an
 * AttributionSnapshot and resolves it with persist true. Failure resolves with null and persist
 * false.
 */
package attribution

import android.util.Log
import app.attribution.AttributionResolver
import app.attribution.AttributionSnapshot
import com.appsflyer.AppsFlyerConversionListener

/** Turns the attribution SDK's conversion data into a snapshot and resolves it once. */
internal class AttributionCallback(private val resolver: AttributionResolver) : AppsFlyerConversionListener {
    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        // A null map is treated as empty, so every field then becomes null.
        val data = conversionData.orEmpty()
        // Takes the first key whose value is non-null and not blank as text; for example,
        // pp_domain " " with ppp_domain "a.com" gives "a.com".
        fun value(vararg keys: String) = keys.firstNotNullOfOrNull { data[it]?.toString()?.takeIf(String::isNotBlank) }
        val snapshot = AttributionSnapshot(
            domain = value("pp_domain", "ppp_domain"),
            campaignId = value("campaign_id"),
            subId1 = value("sub_id_1"),
            subId2 = value("sub_id_2"),
            subId3 = value("sub_id_3"),
            subId4 = value("sub_id_4"),
            subId5 = value("sub_id_5"),
        )
        Log.d("AppsFlyerAttribution", "Conversion data success | domain=${snapshot.domain} campaignId=${snapshot.campaignId}")
        resolver.tryResolve(snapshot, persist = true)
    }

    override fun onConversionDataFail(error: String?) {
        Log.w("AppsFlyerAttribution", "Conversion data failure: $error")
        resolver.tryResolve(null, persist = false)
    }
}
