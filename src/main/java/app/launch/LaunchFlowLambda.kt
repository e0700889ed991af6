/*
 * Runs the start URL choice for PreLoaderActivity, casting its three untyped arguments to the
 * types it needs: it waits for an attribution snapshot, derives a candidate URL from it, and then picks the start
 * URL in a fixed order. That order is baseUrl, then the stored "saved_url", then the attribution
 * URL, then the remote config main URL. A chosen http URL opens WebViewActivity; anything else
 * only logs an error.
 */
package app.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import app.attribution.AttributionUrlDiagnostics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig as RemoteConfig
import app.link.LinkEntry
import util.LaunchUtils
import com.ixvavel.pin.up.templates.App
import com.ixvavel.pin.up.templates.PreLoaderActivity

/**
 * Выбор стартового URL в [PreLoaderActivity] и открытие WebView.
 */
internal class LaunchFlowLambda(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
) {
    /**
     * The casts assume each caller passes the types its kind expects; a mismatch throws
     * ClassCastException at run time.
     */
    suspend operator fun invoke() {
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            else -> {
                val self = first as PreLoaderActivity
                val entry = second as LinkEntry?
                val remoteConfig = third as RemoteConfig
                // This is null when the application is not App, when it has no attribution object,
                // or when the 10_000 ms wait gives no snapshot.
                val afFinal = (self.application as? App)
                    ?.attribution
                    ?.awaitAttribution(10_000L)
                    ?.snapshot
                val afOnly = run {
                    if (afFinal == null) return@run null
                    var finalUrl: String? = null
                    var br = "none"
                    val diag = buildList {
                        // The logged values are cut to 120 and 80 characters. The campaign id
                        // loses surrounding spaces and slashes, and a blank id counts as missing.
                        add("input domain=${afFinal.domain?.trim()?.take(120)}, campaign_id=${afFinal.campaignId?.trim()?.trim('/')?.takeIf { it.isNotBlank() }?.take(80)}")
                        val domain = afFinal.domain?.trim()
                        val campaignId = afFinal.campaignId?.trim()?.trim('/')?.takeIf { it.isNotBlank() }
                        // A missing domain leaves br at "none" and finalUrl at null.
                        if (domain.isNullOrBlank()) add("branch: no pp_domain/ppp_domain → Firebase RC fallback")
                        else if (campaignId.isNullOrBlank()) {
                            add("branch: domain present but campaign_id missing → Firebase RC fallback")
                            br = "domain_without_campaign_id"
                        } else {
                            val trimmedDomain = domain.trim()
                            val lowerDomain = trimmedDomain.lowercase()
                            val uri = if (!lowerDomain.startsWith("http://") && !lowerDomain.startsWith("https://")) {
                                Uri.parse("https://" + trimmedDomain.trimStart('/'))
                            } else {
                                Uri.parse(trimmedDomain)
                            }
                            var parsed: String? = uri.host?.takeIf { it.isNotBlank() }
                            // As a fallback, the text before the first slash is taken as the host.
                            // It is kept only if it has letters, digits, dots and hyphens alone
                            // and at least one dot, so "localhost" or "a_b.com" become null.
                            if (parsed.isNullOrBlank()) {
                                // Uri не дал хост — берём его из самой строки и проверяем вручную
                                parsed = trimmedDomain.trim().trimStart('/').substringBefore("/").trimEnd('/')
                                val candidate = parsed.trim()
                                if (candidate.isEmpty() || candidate.contains("://") || candidate.contains("/") ||
                                    candidate.contains("?") || candidate.contains("#") ||
                                    !Regex("^[A-Za-z0-9.-]+$").matches(candidate) || !candidate.contains(".")
                                ) {
                                    parsed = null
                                }
                            }
                            if (parsed.isNullOrBlank()) {
                                add("branch: invalid domain")
                                br = "invalid_domain"
                            } else {
                                var u = "https://$parsed/$campaignId/"
                                add("base: $u")
                                afFinal.toSubIdMap().forEach { (k, v) -> u = PreLoaderActivity.appendOrReplaceQueryParam(u, k, v); add("query append/replace: $k") }
                                finalUrl = u
                                br = "domain_with_campaign_id"
                                add("result: ok ($br)")
                            }
                        }
                    }
                    // Only the url is kept; branch and steps are not read any further here.
                    AttributionUrlDiagnostics(url = finalUrl, branch = br, steps = diag.toList()).url
                }

                // The "link" key is removed on every run, but entry was read earlier, so its url
                // still feeds rcMainUrl below.
                fun clearEntryUrl() {
                    self.applicationContext.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE).edit {
                        remove("link")
                    }
                }
                clearEntryUrl()
                // Uses entry's url when it is not blank; otherwise it uses the trimmed
                // "com_main_url", which may be empty.
                val rcMainUrl = entry?.url
                    ?.takeIf { it.isNotBlank() }
                    ?: remoteConfig.getString("com_main_url").trim()
                val legacySavedTrim = (self.updatePrefs.prefs.getString("saved_url", "") ?: "").trim()
                // The first matching branch wins: a fixed baseUrl, then the saved URL, then the
                // attribution URL, then the remote config URL.
                val (branch, selectedUrl) = when {
                    // The built URL is returned even when it is not http, but it is saved through
                    // updatePrefs.saveEntryUrl only when it is http.
                    self.baseUrl.isNotBlank() && PreLoaderActivity.isHttpUrl(self.baseUrl) -> {
                        android.util.Log.d("PreLoaderActivity", "URL priority branch: fixed (branding)")
                        val built0 = self.buildUrl(self.baseUrl, afFinal)
                        if (built0.isNotBlank() && PreLoaderActivity.isHttpUrl(built0)) {
                            self.updatePrefs.saveEntryUrl(built0)
                            android.util.Log.d("PreLoaderActivity", "Fixed URL → saved entry url")
                        }
                        "fixed_url" to built0
                    }
                    // The saved URL is reused as it is when it has a non-blank external_id and
                    // also either has the appKey parameter or buildMgappValue is blank.
                    legacySavedTrim.isNotBlank() && PreLoaderActivity.isHttpUrl(legacySavedTrim) -> {
                        val uri = legacySavedTrim.toUri()
                        fun hasQueryParam(name: String): Boolean {
                            return !uri.getQueryParameter(name).isNullOrBlank()
                        }

                        val hasAppsId = hasQueryParam("external_id")
                        val hasApps = hasQueryParam(self.getMgappKey())
                        // For example, a saved URL with external_id but no appKey parameter, while
                        // buildMgappValue is not blank, needs a rebuild. A URL without external_id
                        // always needs one.
                        val legacyNeedsRebuild = !hasAppsId || (!hasApps && self.buildMgappValue().isNotBlank())
                        if (!legacyNeedsRebuild) {
                            android.util.Log.d("PreLoaderActivity", "Using saved entry url as-is (no rebuild)")
                            "saved_url" to legacySavedTrim
                        } else {
                            var rebuilt = legacySavedTrim
                            if (!hasAppsId) {
                                val id = self.externalId
                                rebuilt = PreLoaderActivity.appendOrReplaceQueryParam(rebuilt, "external_id", id)
                            }
                            if (!hasApps) {
                                val appsValue = self.buildMgappValue()
                                if (appsValue.isNotBlank()) rebuilt = PreLoaderActivity.appendOrReplaceQueryParam(rebuilt, self.getMgappKey(), appsValue)
                            }
                            // Attribution is applied only on this rebuild path. The result is
                            // stored only when it differs from the saved text.
                            rebuilt = LaunchUtils.appendAttributionParams(rebuilt, afFinal)
                            if (rebuilt != legacySavedTrim) {
                                self.updatePrefs.saveEntryUrl(rebuilt)
                                android.util.Log.d("PreLoaderActivity", "Legacy saved entry url finalized once")
                            }
                            "saved_url_legacy" to rebuilt
                        }
                    }
                    else -> when {
                        // A non-blank attribution URL takes priority over the remote config URL.
                        !afOnly.isNullOrBlank() -> {
                            android.util.Log.d("PreLoaderActivity", "URL priority branch: appsflyer")
                            "appsflyer_url" to afOnly
                        }
                        else -> {
                            android.util.Log.d("PreLoaderActivity", "URL priority branch: fallback RC main_url")
                            "fallback_url" to rcMainUrl
                        }
                    }.let { (b, u) ->
                        val built = self.buildUrl(u, afFinal)
                        // Both candidates go through buildUrl, but the fallback result is never
                        // stored, so it is rebuilt from remote config on each launch.
                        if (b != "fallback_url" && built.isNotBlank() && PreLoaderActivity.isHttpUrl(built)) {
                            self.updatePrefs.saveEntryUrl(built)
                            android.util.Log.d("PreLoaderActivity", "First open → saved entry url branch=$b")
                        }
                        b to built
                    }
                }
                android.util.Log.d(
                    "PreLoaderActivity",
                    "URL resolve | buildUrlPresent=${self.baseUrl.isNotBlank()} " +
                        "savedPresent=${legacySavedTrim.isNotBlank()} " +
                        "afPresent=${!afOnly.isNullOrBlank()} " +
                        "branch=$branch",
                )
                // This is the last check: a blank or non-http choice opens nothing, and the
                // activity stays open.
                if (selectedUrl.isNotBlank() && PreLoaderActivity.isHttpUrl(selectedUrl)) {
                    // For example, " a, ,b" becomes [a, b]; an empty value gives an empty list.
                    val rawDataList = remoteConfig.getString("com_data")
                        .split(",")
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                    android.util.Log.d(
                        "PreLoaderActivity",
                        "Open WebView branch=$branch afData=${afFinal != null} url='${self.maskSensitiveQueryParams(selectedUrl)}' dataSize=${rawDataList.size}",
                    )
                    val intent = Intent(self, com.ixvavel.pin.up.templates.screens.WebViewActivity::class.java).apply {
                        putExtra("url", selectedUrl)
                        putExtra("data", ArrayList(rawDataList))
                    }
                    self.startActivity(intent)
                    // Turns off the transition animation. finish then removes the preloader, so
                    // going back does not return to it.
                    self.overridePendingTransition(0, 0)
                    self.finish()
                } else {
                    // The URL in this log is passed through maskSensitiveQueryParams first.
                    android.util.Log.e(
                        "PreLoaderActivity",
                        "Refuse WebView open: empty/invalid url branch=$branch " +
                            "rcMainUrl='${self.maskSensitiveQueryParams(rcMainUrl)}' " +
                            "afUrlPresent=${!afOnly.isNullOrBlank()} savedPresent=${legacySavedTrim.isNotBlank()}",
                    )
                }
            }
        }
    }
}
