/*
 * Bootstraps the launch: it shows a loading layout, checks for a validated network, fetches
 * Firebase Remote Config and then hands control to LaunchFlowVm. Without a network it swaps to a
 * no-internet layout. It retries from that layout's button or in onResume, and both paths reset
 * fetchingConfig before calling fetchRemoteConfig again. The flags showingNoInternet and
 * fetchingConfig stop duplicate fetches and decide whether onResume retries. The class also builds
 * and masks URLs (attribution, external_id and mgapp parameters). It handles the update screen's
 * result either by downloading an APK from apkUrl or by recording a skipped version, then
 * continuing the launch.
 */
package com.ixvavel.pin.up.templates

import android.app.DownloadManager
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import app.attribution.AttributionSnapshot
import app.webview.BrandingConfig
import app.storage.PrefsStore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ixvavel.pin.up.templates.databinding.ActivityNoInternetBinding
import com.ixvavel.pin.up.templates.databinding.ActivityPreLoaderBinding
import app.update.DownloadCompleteReceiver
import helpers.PrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import launcher.LaunchFlowVm
import ui.ActivityUtils
import model.UpdateConfig as UpdateInfo
import util.LaunchUtils

/**
 * Entry activity.
 *
 * Responsibilities:
 * - Show pre-loader screen.
 * - Handle network availability.
 * - Fetch Firebase Remote Config before moving on.
 */
class PreLoaderActivity : AppCompatActivity() {

    /**
     * Read lazily on first use; it relies on App.onCreate having assigned the lateinit resolver,
     * which runs before any activity is created.
     */
    private val attribution by lazy { (application as App).attribution }

    init {
        // Registering during construction meets the rule that registration happens before the
        // activity is started; the callback ignores the result.
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    }

    /**
     * At most one of these two bindings is non-null, because each show method clears the other
     * before inflating its own.
     */
    private var preLoaderBinding: ActivityPreLoaderBinding? = null
    private var noInternetBinding: ActivityNoInternetBinding? = null

    private var config: BrandingConfig? = null

    // Update state
    lateinit var updatePrefs: PrefsStore

    /**
     * True while the no-internet layout is on screen; onResume retries only in that state.
     */
    private var showingNoInternet: Boolean = false
    /**
     * Set when a fetch starts and not cleared after a successful launch, so later calls return
     * early until a retry path resets it.
     */
    private var fetchingConfig: Boolean = false

    lateinit var prefsHelper: PrefsHelper
    /**
     * The APK address downloaded when the update screen answers RESULT_OK; empty unless restored
     * from saved state or set elsewhere.
     */
    var apkUrl: String = ""

    // Skip logic
    var skippedVersionCode: Int = -1
    /**
     * Only results carrying this code are handled in onActivityResult.
     */
    val updateRequestCode = 9001

    /**
     * ANDROID_ID, read once; it becomes external_id and the suffix of the mgapp value, and a null
     * id disables mgapp.
     */
    val externalId: String? by lazy {
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    /*** Activity lifecycle methods ***/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any layout is shown; with no bundle or key it falls back to an empty
        // string.
        apkUrl = savedInstanceState?.getString("apkUrl").orEmpty()
        showPreLoaderScreen()

        // 1) Read the branding config.
        config = LaunchUtils.loadBrandingConfig(this)

        Log.d(
            "PreLoaderActivity",
            "PreLoader started | namespace=com | buildUrlPresent=${baseUrl.isNotBlank()}",
        )

        // 2) Initialize helpers for update state.
        updatePrefs = PrefsStore(this)
        prefsHelper = PrefsHelper(updatePrefs)

        // 3) Check internet first, then Remote Config.
        if (!hasInternet()) {
            Log.w("PreLoaderActivity", "No internet → show no-internet screen (RC fetch skipped)")
            showNoInternetScreen()
            // No fetch starts here; onResume or the retry button starts it once the network is
            // back.
            return
        }
        fetchRemoteConfig()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping both bindings lets their view trees be collected with the destroyed activity.
        preLoaderBinding = null
        noInternetBinding = null
    }

    // The update screen's answer may come back to a recreated activity: keep the offered APK.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("apkUrl", apkUrl)
    }

    override fun onResume() {
        super.onResume()
        ActivityUtils.onResumed(this)

        // If we are showing no-internet screen and connectivity is restored,
        // automatically re-run bootstrap (RC fetch).
        if (showingNoInternet && hasInternet()) {
            Log.d("PreLoaderActivity", "Internet restored → back to preloader and fetch RC")
            showingNoInternet = false
            // Reset so fetchRemoteConfig does not return early on its guard.
            fetchingConfig = false
            showPreLoaderScreen()
            fetchRemoteConfig()
        }
    }

    /*** UI setup & navigation ***/

    fun proceedToNextScreen(remoteConfig: FirebaseRemoteConfig, rcUpdateInfo: UpdateInfo?) {
        // Runs on Main because the caller in fetchRemoteConfig is on an IO coroutine; a fresh
        // LaunchFlowVm is created on each call.
        lifecycleScope.launch(Dispatchers.Main) {
            LaunchFlowVm(remoteConfig, rcUpdateInfo).processLaunchFlow(this@PreLoaderActivity)
        }
    }

    private fun showNoInternetScreen() {
        preLoaderBinding = null
        val binding = ActivityNoInternetBinding.inflate(layoutInflater)
        noInternetBinding = binding

        binding.apply {
            // The content root is the inner layout; detach it from the inflated scroll view first.
            (root.parent as? ViewGroup)?.removeView(root)
            setContentView(root)

            // Let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // Tint the status bar
            window.statusBarColor = getColor(R.color.status_bar_pin_up_color)

            // Apply system bar insets on top of the header's initial padding
            val paddingLeft = header.paddingLeft
            // Padding is captured once so repeated inset passes add to the original values. For
            // example, 16 px plus a 24 px status bar always gives 40 px, not 64 px on the second
            // pass.
            val paddingTop = header.paddingTop
            val paddingRight = header.paddingRight
            val paddingBottom = header.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(header) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.updatePadding(
                    left = paddingLeft,
                    top = paddingTop + systemBars.top,
                    right = paddingRight,
                    bottom = paddingBottom
                )
                // Insets are returned unconsumed, so child views still receive them.
                insets
            }
            // Forces an insets pass, so the listener runs for the header that was just attached.
            ViewCompat.requestApplyInsets(header)

            showingNoInternet = true

            btnClose.visibility = View.GONE
            btnSkip.visibility = View.GONE

            // Retry connection when the update button is pressed.
            btnUpdate.setOnClickListener {
                // Disable the button while trying
                btnUpdate.isEnabled = false
                btnUpdate.alpha = 0.5f

                // Connectivity is checked again on each tap. On success the loader layout replaces
                // this one, so this binding is dropped.
                if (hasInternet()) {
                    showingNoInternet = false
                    fetchingConfig = false
                    showPreLoaderScreen()
                    fetchRemoteConfig()
                    btnUpdate.isEnabled = true
                    btnUpdate.alpha = 1.0f
                } else {
                    btnUpdate.isEnabled = true
                    btnUpdate.alpha = 1.0f
                }
            }

            support.setOnClickListener { }
        }
    }

    private fun showPreLoaderScreen() {
        // Mirrors showNoInternetScreen; only this layout also pads the bottom by the navigation
        // bar height.
        noInternetBinding = null
        val binding = ActivityPreLoaderBinding.inflate(layoutInflater)
        preLoaderBinding = binding

        binding.apply {
            (root.parent as? ViewGroup)?.removeView(root)
            setContentView(root)

            // Let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // Tint the status bar
            window.statusBarColor = getColor(R.color.status_bar_pin_up_color)

            // Apply system bar insets on top of the root's initial padding
            val paddingLeft = root.paddingLeft
            val paddingTop = root.paddingTop
            val paddingRight = root.paddingRight
            val paddingBottom = root.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.updatePadding(
                    left = paddingLeft,
                    top = paddingTop + systemBars.top,
                    right = paddingRight,
                    bottom = paddingBottom + systemBars.bottom
                )
                insets
            }
        }
    }

    /*** Remote Config ***/

    private fun fetchRemoteConfig() {
        // A second call while a fetch is in flight, or after the launch has been handed off, does
        // nothing.
        if (fetchingConfig) return
        fetchingConfig = true

        // Covers calls from retry paths, where the network may have dropped again since the last
        // check.
        if (!hasInternet()) {
            Log.w("PreLoaderActivity", "fetchRemoteConfig(): no internet → show no-internet screen")
            fetchingConfig = false
            showNoInternetScreen()
            return
        }

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        remoteConfig.setConfigSettingsAsync(settings)

        Log.d("PreLoaderActivity", "RC fetchAndActivate...")
        lifecycleScope.launch(Dispatchers.IO) {
            // A failed or thrown fetch is swallowed, so the launch goes ahead with whatever values
            // are already active; update info is always null on this path.
            runCatching { remoteConfig.fetchAndActivate().await() }
            proceedToNextScreen(remoteConfig, null)
        }
    }

    /*** Helpers ***/

    /**
     * Simple internet availability check using [ConnectivityManager].
     *
     * Uses active network + its capabilities instead of the deprecated
     * [android.net.NetworkInfo].
     */
    private fun hasInternet(): Boolean {
        // Any exception counts as offline and routes the caller to the no-internet screen.
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

            // Get the current active network. If null → no connectivity.
            val activeNetwork = cm.activeNetwork ?: return false

            // Inspect what this network can actually do.
            val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false

            // We require both:
            //  - INTERNET: app traffic is allowed
            //  - VALIDATED: Android verified that it can reach the internet
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            Log.e("PreLoaderActivity", "hasInternet() error", e)
            false
        }
    }

    /** Adds attribution, external id and the mgapp parameter to an http(s) URL. */
    fun buildUrl(url: String, snapshot: AttributionSnapshot?): String {
        // Non-http schemes such as intent: or file: pass through untouched.
        if (!isHttpUrl(url)) {
            return url
        }
        // Attribution parameters are added first, then external_id replaces any value already in
        // the URL.
        val withExternalId = appendOrReplaceQueryParam(
            LaunchUtils.appendAttributionParams(url, snapshot),
            "external_id",
            externalId,
        )
        val mgappValue = buildMgappValue()
        // mgapp is added only when buildMgappValue produced a value, under the configured or
        // default key.
        if (mgappValue.isNotBlank()) {
            return appendOrReplaceQueryParam(withExternalId, getMgappKey(), mgappValue)
        }
        return withExternalId
    }

    /** Replaces the values of sensitive-looking query parameters with "***". */
    fun maskSensitiveQueryParams(url: String): String {
        if (url.isBlank()) {
            return url
        }
        return try {
            val uri = Uri.parse(url)
            // Matching is case-insensitive substring, so names like api_key, authToken or even
            // monkey are masked too.
            val sensitiveKeys = setOf("token", "access_token", "auth", "password", "key")
            // Parameters are re-added in their original order, and repeated names keep every
            // value.
            val builder = uri.buildUpon().clearQuery()
            for (name in uri.queryParameterNames) {
                val isSensitive = sensitiveKeys.any { name.contains(it, ignoreCase = true) }
                for (value in uri.getQueryParameters(name)) {
                    builder.appendQueryParameter(name, if (isSensitive) "***" else value)
                }
            }
            builder.build().toString()
        } catch (e: Exception) {
            // A URL that cannot be rebuilt is returned unchanged.
            url
        }
    }

    fun getMgappKey(): String {
        val key = config?.mgappKey.orEmpty()
        // A missing or blank configured key falls back to "mgapp".
        return if (key.isBlank()) "mgapp" else key
    }

    /** Builds "<base>-<externalId>", or "" when the base is empty/"default" or the id is missing. */
    fun buildMgappValue(): String {
        val base = config?.mgappBase.orEmpty()
        val id = externalId
        val trimmedBase = base.trim()
        // A base of " partner " with id "abc123" gives "partner-abc123"; a base of "Default" or a
        // blank id gives "".
        val value = if (trimmedBase.isNotEmpty() && !trimmedBase.equals("default", ignoreCase = true)) {
            val trimmedId = id?.trim().orEmpty()
            if (trimmedId.isNotEmpty()) "$trimmedBase-$trimmedId" else null
        } else {
            null
        }
        if (!value.isNullOrBlank()) {
            Log.d("PreLoaderActivity", "mgapp prepared | key='${getMgappKey()}' value='$value'")
            return value
        }
        Log.d("PreLoaderActivity", "mgapp skipped | base='${config?.mgappBase.orEmpty().trim()}'")
        return ""
    }

    /**
     * Empty when no branding config was loaded.
     */
    val baseUrl: String get() = config?.appWebviewUrl.orEmpty()

    fun getCurrentVersionCode(): Int {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode holds a major part in its upper 32 bits; toInt keeps only the lower
            // 32.
            val code = pInfo.longVersionCode.toInt()
            Log.d("PreLoaderActivity", "currentVersionCode=$code")
            code
        } catch (e: Exception) {
            Log.e("PreLoaderActivity", "Failed to get version code", e)
            // Returns 0 on failure, so the skip branch may store 0 as the skipped version.
            0
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != updateRequestCode) {
            return
        }

        // RESULT_OK is the update choice; any other result is treated as skip.
        if (resultCode == RESULT_OK) {
            Log.d("PreLoaderActivity", "UpdateActivity → UPDATE")
            val url = apkUrl
            Log.d("PreLoaderActivity", "Downloading APK → '$url'")
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("App update")
                .setDescription("Downloading update…")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update.apk")
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = manager.enqueue(request)
            // The receiver gets the enqueued id so it can pick out this download's completion
            // broadcast. It is registered as not exported on API 33 and above, and exported below
            // that.
            registerReceiver(
                DownloadCompleteReceiver(downloadId, this, manager),
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                if (Build.VERSION.SDK_INT >= 33) RECEIVER_NOT_EXPORTED else RECEIVER_EXPORTED,
            )
            // The launch flow does not continue on this path.
            return
        }

        Log.d("PreLoaderActivity", "UpdateActivity → SKIP")

        // A value set earlier is kept; otherwise the installed version is recorded as skipped.
        if (skippedVersionCode <= 0) {
            skippedVersionCode = getCurrentVersionCode()
        }

        // apply writes asynchronously; the stored version and skip time can later be read from
        // these keys.
        updatePrefs.prefs.edit()
            .putInt("skipped_version", skippedVersionCode)
            .putLong("last_skip_time", System.currentTimeMillis())
            .apply()

        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The launch continues with null update info.
        proceedToNextScreen(remoteConfig, null)
    }

    companion object {
        const val NO_FLAGS = 0

        fun isHttpUrl(url: String): Boolean {
            val trimmed = url.trim()
            return trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true)
        }

        /** Sets [key] to [value], dropping any existing values of [key] and keeping the fragment. */
        fun appendOrReplaceQueryParam(url: String, key: String, value: String?): String {
            if (url.isBlank()) {
                return url
            }
            return try {
                val uri = Uri.parse(url)
                val fragment = uri.fragment
                // The fragment is stripped and reattached at the end, so it stays after the
                // rebuilt query.
                val builder = uri.buildUpon().clearQuery().fragment(null)
                for (name in uri.queryParameterNames) {
                    // Every existing value of the key is dropped, and the other parameters keep
                    // their order.
                    if (name != key) {
                        for (existing in uri.getQueryParameters(name)) {
                            builder.appendQueryParameter(name, existing)
                        }
                    }
                }
                builder.appendQueryParameter(key, value)
                val rebuilt = builder.build()
                if (!fragment.isNullOrBlank()) {
                    rebuilt.buildUpon().fragment(fragment).build().toString()
                } else {
                    rebuilt.toString()
                }
            } catch (e: Exception) {
                Log.e("PreLoaderActivity", "appendOrReplaceQueryParam failed for url='$url'", e)
                // The fallback concatenates raw, unencoded text and puts it after any fragment.
                url + (if (url.contains("?")) "&" else "?") + key + "=" + value
            }
        }
    }
}
