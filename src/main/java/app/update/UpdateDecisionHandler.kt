/*
 * Turns the fetched Remote Config values into an UpdateConfig and settles the stored entry URL
 * before any update decision is made. The decision compares the installed version code with the
 * remote one. A newer forced version yields SHOW_UPDATE(true). A newer optional version yields
 * SHOW_UPDATE(false) unless that exact version was skipped within the remind window. An up-to-date
 * app clears its skip record and yields PROCEED. PROCEED goes to proceedToNextScreen, and
 * SHOW_UPDATE opens UpdateActivity for a result, or proceeds if apk_url is invalid.
 */
package app.update

import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixvavel.pin.up.templates.PreLoaderActivity
import com.ixvavel.pin.up.templates.screens.UpdateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.Decision
import model.UpdateConfig

/**
 * Handles the Remote Config result: stores the entry URL early, decides whether
 * an update has to be shown and routes the activity accordingly.
 */
internal object UpdateDecisionHandler {

    operator fun invoke(
        activity: PreLoaderActivity,
        rc: FirebaseRemoteConfig,
        updatedNeeded: (Boolean),
    ) {
        // Every key shares this prefix. Keys missing from the config read as Remote Config's
        // static defaults (0, empty string, false), so a missing version reads as 0 and a missing
        // force flag as false.
        val REMOTE_CONFIG_PREFIX = "com_"

        val VERSION_KEY = "$REMOTE_CONFIG_PREFIX" + "latest_version_code"
        val APK_URL_KEY = "$REMOTE_CONFIG_PREFIX" + "apk_url"
        val FORCE_KEY = "$REMOTE_CONFIG_PREFIX" + "force_update"
        val REMIND_DAYS_KEY = "$REMOTE_CONFIG_PREFIX" + "remind_after_days"
        val MAIN_URL_KEY = "$REMOTE_CONFIG_PREFIX" + "main_url"
        val RESET_DOMAINS_KEY = "$REMOTE_CONFIG_PREFIX" + "reset_domains"
        val CLOSE_BUTTON_KEY = "$REMOTE_CONFIG_PREFIX" + "show_close_button"
        val SKIP_BUTTON_KEY = "$REMOTE_CONFIG_PREFIX" + "show_skip_button"
        val TITLE_KEY = "$REMOTE_CONFIG_PREFIX" + "update_title"
        val DESCRIPTION_KEY = "$REMOTE_CONFIG_PREFIX" + "update_description"
        val PRIMARY_BUTTON_KEY = "$REMOTE_CONFIG_PREFIX" + "update_primary_button"
        val SECONDARY_BUTTON_KEY = "$REMOTE_CONFIG_PREFIX" + "update_secondary_button"

        // version and remindAfterDays are narrowed from Long with toInt(), which keeps only the
        // low 32 bits of out-of-range values.
        val data = UpdateConfig(
            version = rc.getLong(VERSION_KEY).toInt(),
            apkUrl = rc.getString(APK_URL_KEY),
            force = rc.getBoolean(FORCE_KEY),
            remindAfterDays = rc.getLong(REMIND_DAYS_KEY).toInt(),
            mainUrl = rc.getString(MAIN_URL_KEY),
            resetDomains = rc.getBoolean(RESET_DOMAINS_KEY),
            showCloseButton = rc.getBoolean(CLOSE_BUTTON_KEY),
            showSkipButton = rc.getBoolean(SKIP_BUTTON_KEY),
            title = rc.getString(TITLE_KEY),
            description = rc.getString(DESCRIPTION_KEY),
            primaryButtonText = rc.getString(PRIMARY_BUTTON_KEY),
            secondaryButtonText = rc.getString(SECONDARY_BUTTON_KEY),
        )

        Log.d("PreLoaderActivity", "RC loaded → $data")

        // Persist the build URL as the entry URL right away, unless domains are being reset.
        val manager =
            activity.prefsHelper
        val buildUrl =
            activity.baseUrl
        val store =
            manager.store
        val prefs =
            store.prefs
        // orEmpty turns a missing saved_url into an empty string, so the isBlank checks below work
        // on it.
        val saved: String =
            prefs.getString("saved_url", "").orEmpty()

        manager.log(
            "initStoredUrl | saved='${saved}' mainUrl='${data.mainUrl}' reset=${data.resetDomains} buildUrl='${buildUrl}'"
        )

        // resetDomains takes precedence. The saved URL is removed and the build URL is not stored
        // in this call. Without a reset, the build URL is stored only when nothing is saved yet
        // and it passes isValidUrl, so an existing saved URL is never overwritten here.
        if (data.resetDomains) {
            prefs.edit { remove("saved_url") }
            manager.log(
                "domains reset → cleared saved entry url (will rebuild from main/build/AF)"
            )
        } else if (saved.isBlank() && manager.isValidUrl(buildUrl)) {
            // No saved entry url yet — capture the build url as the entry domain now.
            store.saveEntryUrl(buildUrl.trim())
            manager.log(
                "branding entry url saved early (update-before-webview)"
            )
        } else {
            manager.log(
                "entry url unchanged | savedPresent=${!saved.isBlank()} buildPresent=${!buildUrl.isBlank()}"
            )
        }

        val checker = activity.prefsHelper
        // The comparison is numeric. For example, installed 41 and remote 42 takes the update
        // path, while remote 0 (a missing key) counts as up to date.
        val currentVersion = activity.getCurrentVersionCode()
        val skipPrefs = checker.store.prefs
        checker.log(
            "decide | current=$currentVersion latest=${data.version} force=${data.force} remindAfterDays=${data.remindAfterDays}"
        )

        val decision: Decision =
            if (currentVersion < data.version) {
                if (data.force) {
                    checker.log("force update → ShowUpdate(force=true)")
                    Decision.SHOW_UPDATE(true)
                } else {
                    val skippedVersion = skipPrefs.getInt("skipped_version", -1)
                    val lastSkipTime = skipPrefs.getLong("last_skip_time", 0L)
                    checker.log("skip state | skippedVersion=$skippedVersion lastSkipTime=$lastSkipTime")
                    // A skipped version is offered again once the remind period has passed.
                    var remind = true
                    // Only a skip of this exact version can hold back the prompt; a skip of an
                    // older version leaves remind true. For example, with remindAfterDays=3 and a
                    // skip 2 days ago, 172,800,000 ms is less than 259,200,000 ms, so remind is
                    // false and the flow proceeds. The product is computed as Long, so it does not
                    // overflow Int.
                    if (skippedVersion == data.version) {
                        remind = lastSkipTime == 0L || data.remindAfterDays <= 0 ||
                                System.currentTimeMillis() - lastSkipTime >= data.remindAfterDays * 86_400_000L
                        checker.log("skipped latest → shouldRemind=$remind")
                    }
                    if (remind) {
                        checker.log("optional update → ShowUpdate(force=false)")
                        Decision.SHOW_UPDATE(false)
                    } else {
                        checker.log("no remind yet → Proceed")
                        Decision.PROCEED
                    }
                }
            } else {
                checker.log("app up-to-date → clearSkip + Proceed")
                // Installs that are up to date or newer drop the skip record, so a later higher
                // version starts with no stale skip. apply() writes asynchronously.
                skipPrefs.edit().remove("skipped_version").remove("last_skip_time").apply()
                Decision.PROCEED
            }

        when (decision) {
            Decision.PROCEED -> {
                Log.d("PreLoaderActivity", "Decision → PROCEED")
                activity.proceedToNextScreen(rc, data)
            }

            is Decision.SHOW_UPDATE -> {
                Log.d("PreLoaderActivity", "Decision → SHOW_UPDATE force=${decision.force}")

                // An unusable apk_url turns SHOW_UPDATE into PROCEED, even when force is true.
                if (!activity.prefsHelper.isValidUrl(data.apkUrl)) {
                    Log.e("PreLoaderActivity", "Invalid apk_url='${data.apkUrl}' → proceed")
                    activity.proceedToNextScreen(rc, data)
                    return
                }

                activity.apkUrl = data.apkUrl
                // skippedVersionCode is set to the offered remote version, not the installed one.
                activity.skippedVersionCode = data.version

                Log.d("PreLoaderActivity", "openUpdateActivity | apkUrl='${activity.apkUrl}'")

                // The force flag comes from the decision. The title, description and button texts
                // are copied unchanged from Remote Config, including empty strings.
                val intent = Intent(activity, UpdateActivity::class.java).apply {
                    putExtra("force", decision.force)
                    putExtra("apkUrl", data.apkUrl)
                    putExtra("showCloseButton", data.showCloseButton)
                    putExtra("showSkipButton", data.showSkipButton)
                    putExtra("updateTitle", data.title)
                    putExtra("updateDescription", data.description)
                    putExtra("primaryButtonText", data.primaryButtonText)
                    putExtra("secondaryButtonText", data.secondaryButtonText)
                }

                // The outcome returns to the activity under updateRequestCode.
                activity.startActivityForResult(intent, activity.updateRequestCode)
            }

            Decision.BLOCKED -> {
                Log.e("PreLoaderActivity", "Decision → BLOCKED")
                // finishAffinity is launched in lifecycleScope, so it does not run if that scope
                // is already cancelled.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    activity.finishAffinity()
                }
            }
        }
    }
}
