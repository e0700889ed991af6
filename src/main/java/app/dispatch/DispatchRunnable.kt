/*
 * Wraps a deferred action and up to three captured values in one Runnable; run() switches on kind
 * and casts first, second and third to the types that branch expects. The branches log
 * personalization assignments, start an emoji font metadata load on a given executor, pass values
 * on to helper methods of other classes, finish a view transition, route a WebView URL to an
 * external activity, or chain a task's completion into a TaskCompletion. The two constructors
 * differ only in parameter order, so a String argument always lands in second.
 */
package app.dispatch

import analytics.EventLogger
import analytics.EventLoggerImpl
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import app.reporting.CompletionForwarder
import app.web.WebLog
import app.webview.back.AnimationEffect
import app.webview.back.ViewTransition
import com.appsflyer.internal.AFa1tSDK
import com.appsflyer.internal.AFd1wSDK
import com.appsflyer.internal.AFi1aSDK
import com.appsflyer.internal.AFj1rSDK
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.f_2
import com.onesignal.core.activities.PermissionsActivity
import com.onesignal.core.internal.application.impl.a_2
import com.ixvavel.pin.up.templates.screens.WebViewActivity
import config.Personalization
import deferred.Provider
import emoji.FontMetadataLoader
import emoji.LoadCallback
import emoji.MetadataLoader
import font.FontConfigFactory
import loader.LoaderCallback
import loading.FontRequestLoader
import loading.ReportCallback
import tasks.TaskCompletion
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** Runnable whose behaviour is selected by [kind]. */
class DispatchRunnable : Runnable {
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    override fun run() {
        when (kind) {
            // Kind 0 logs only if an analytics logger exists, both the metadata and the config
            // values are non-empty, key has metadata with a non-empty choiceId, and that choiceId
            // differs from the last one recorded for key; otherwise it returns without logging.
            0 -> {
                val personalization = first as Personalization
                val key = second as String
                val config = third as ConfigContainer
                val abt = personalization.analyticsHolder
                val analytics = (abt.e as Provider).get() as EventLogger? ?: return
                val experimentMetadata = config.personalizationMetadata
                if (experimentMetadata.length() < 1) return
                val experiment = config.configValues
                if (experiment.length() < 1) return
                val metadataValue = experimentMetadata.optJSONObject(key) ?: return
                val choiceId = metadataValue.optString("choiceId")
                if (choiceId.isEmpty()) return
                // The check and the put share the map's lock, so concurrent runs for the same key
                // and choice log once. Example: a second run with the same choiceId finds it
                // stored and returns.
                synchronized(abt.i as MutableMap<*, *>) {
                    val latestChoiceId = (abt.i as MutableMap<Any?, Any?>)[key]
                    if (choiceId == latestChoiceId) return
                    (abt.i as MutableMap<Any?, Any?>).put(key, choiceId)
                }
                val bundle = Bundle()
                bundle.putString("arm_key", key)
                bundle.putString("arm_value", experiment.optString(key))
                bundle.putString("personalization_id", metadataValue.optString("personalizationId"))
                // armIndex falls back to -1 when absent, while the string fields fall back to
                // empty through optString.
                bundle.putInt("arm_index", metadataValue.optInt("armIndex", -1))
                bundle.putString("group", metadataValue.optString("group"))
                val logger = analytics as EventLoggerImpl
                // Two events are logged: the assignment with its details, then _fpc carrying only
                // the choiceId.
                logger.logEvent("fp", "personalization_assignment", bundle)
                val bundle2 = Bundle()
                bundle2.putString("_fpid", choiceId)
                logger.logEvent("fp", "_fpc", bundle2)
            }
            // Kind 1 places the executor in the metadata loader under the loader's lock, then
            // starts the load with a LoadCallback that reports to loadState.
            1 -> {
                val fontLoader = first as FontRequestLoader
                val loadState = second as LoaderCallback
                val stateEmitter = third as ThreadPoolExecutor
                try {
                    val metadataRepo = FontConfigFactory.create(fontLoader.context)
                    if (metadataRepo == null) {
                        throw RuntimeException(
                            "EmojiCompat font provider not available on this device."
                        )
                    }
                    val bootstrapExecutor = metadataRepo.loader as FontMetadataLoader
                    synchronized(bootstrapExecutor.lock) {
                        bootstrapExecutor.executor = stateEmitter
                    }
                    val callback0 = metadataRepo.loader as MetadataLoader
                    val callback1 = LoadCallback(loadState, stateEmitter)
                    callback0.load(callback1)
                } catch (e: Throwable) {
                    loadState.onFailed(e)
                    stateEmitter.shutdown()
                }
            }
            // Kinds 2, 3, 4, 6 and 8 only pass their captured values to static methods of the
            // classes they came from.
            2 -> {
                val config = first as AFa1tSDK
                val af = second as Context
                val payload = third as Intent
                AFa1tSDK.g(config, af, payload)
            }
            3 -> {
                val d1w = first as AFd1wSDK
                val key = third as Throwable
                val flowSessionRepo = second as String
                AFd1wSDK.a(d1w, key, flowSessionRepo)
            }
            4 -> {
                val j1r = first as AFj1rSDK
                val flowSessionRepo = second as AFi1aSDK
                val error = third as Runnable
                AFj1rSDK.e(j1r, flowSessionRepo, error)
            }
            // handleIntent may throw, but the finally still completes the TaskCompletion with null
            // so waiters are released; the exception still leaves run().
            5 -> {
                val mdkVersionRepo = first as f_2
                val bundle = second as Intent
                val state = third as TaskCompletion
                try {
                    mdkVersionRepo.handleIntent(bundle)
                } finally {
                    state.setResult(null)
                }
            }
            6 -> {
                val snapshotState = first as a_2
                val changedKeys = second as Runnable
                val identityModelStore = third as a_2
                a_2.a(snapshotState, changedKeys, identityModelStore)
            }
            // Ends the added view's transition on its container before marking the animation
            // effect complete.
            7 -> {
                val transition = first as ViewTransition
                val mAddedContainerView = second as View
                val queue = third as AnimationEffect
                val svg = transition.container
                svg.endViewTransition(mAddedContainerView)
                queue.complete()
            }
            8 -> {
                val activity = first as PermissionsActivity
                val signature = second as Array<String>
                val deviceState = third as IntArray
                PermissionsActivity.a(activity, signature, deviceState)
            }
            // Kind 9 stops if the URL router handles the URL; otherwise the URL is parsed as an
            // intent and launched only when some activity resolves it, else a warning is logged.
            9 -> {
                val activity = first as WebViewActivity
                val sessionId = activity.sessionId
                val loading = third as WebView
                val debugMessage = second as String
                val handler = activity.urlRouter
                if (handler.handlePageStarted(loading, debugMessage)) return
                try {
                    val intent = Intent.parseUri(debugMessage, 1)
                    // Adding BROWSABLE and clearing component and selector limits the match to
                    // activities that accept browsable intents, not a component named inside the
                    // URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent.resolveActivity(loading.context.packageManager) != null) {
                        loading.stopLoading()
                        loading.context.startActivity(intent)
                        // After launching, a WebView left on a blank page or an intent: URL steps
                        // back. Example: about:blank with history goes back, while an https page
                        // stays.
                        if (loading.canGoBack()) {
                            val currentUrl = loading.url.orEmpty()
                            val blank = (currentUrl.isBlank()
                                || (currentUrl == "about:blank")
                                || currentUrl.startsWith("intent:", true))
                            if (blank) loading.goBack()
                        }
                    } else WebLog.logWarning(
                        sessionId, "WebViewActivity", "INTERCEPT_INTENT", "no handler", null
                    )
                } catch (e: Exception) {
                    // Parse and launch errors are logged rather than thrown, so run() returns
                    // normally.
                    WebLog.logError(
                        sessionId, "WebViewActivity", "INTERCEPT_INTENT_FAIL", e.message ?: "error", e
                    )
                }
            }
            else -> {
                // Other kinds run the callback and forward its Task's completion to state on
                // executor through CompletionForwarder; if call() throws, the exception is set on
                // state's task instead.
                val callback = first as ReportCallback
                val executor = second as Executor
                val state = third as TaskCompletion
                try {
                    (callback.call() as Task<Any?>)
                        .f(executor, CompletionForwarder(state, 2))
                } catch (e: Exception) {
                    state.task.setException(e)
                }
            }
        }
    }

    /**
     * Fills the same fields as the first constructor, with second and third swapped in the
     * parameter list.
     */
    constructor(first: Any?, third: Any?, second: String?, kind: Int) {
        this.kind = kind
        this.first = first
        this.third = third
        this.second = second
    }

    /**
     * kind selects the run() branch, and the three values are cast only inside that branch, so a
     * wrong type fails only when run() executes.
     */
    @JvmField
    val kind: Int
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?
}
