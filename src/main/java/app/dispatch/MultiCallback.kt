/*
 * Collects many unrelated single-method callbacks in one class: each interface method casts target
 * to the object its caller captured and acts on it, and kind picks the branch where one method
 * serves several callers (execute2, accept, onComplete). The largest path, upload, gzips a
 * JSON-encoded LogBatch into an HTTP POST and turns every outcome into an o4_2 holding a status
 * code, an optional redirect URL and a wait time. The other methods clear and stamp event-store
 * tables, reschedule stored events, load a WebView URL, turn window insets into margins, or count
 * down a latch. target must hold the type each method casts to, or a ClassCastException follows.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import app.webview.back.PendingOperation
import app.webview.back.ReflectionUtils
import backend.TransportBackend
import binding.ActivityWebViewBinding
import callback.ResultListener
import cleanup.StoreAction
import com.google.android.gms.internal.measurement.o4_2
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.a0_2
import com.google.firebase.messaging.c0_2
import com.google.firebase.messaging.q_2
import com.google.firebase.messaging.x_2
import com.ixvavel.pin.up.templates.PreLoaderActivity
import com.ixvavel.pin.up.templates.screens.MainActivity
import com.ixvavel.pin.up.templates.screens.WebViewActivity
import config.RemoteConfigProvider
import core.ComponentRegistry
import crash.NativeComponentProxy
import db.OpenHelper
import db.OpenHelperConfiguration
import db.OpenHelperFactory
import deferred.DeferredHandler
import deferred.Provider
import encoding.EncodingFailure
import errors.Failures
import event.EventContext
import insets.InsetsListener
import insets.WindowInsetsWrapper
import json.EncoderConfig
import json.JsonObjectWriter
import lambda.ValueCallback
import model.LogBatch
import model.LogResponse
import query.StoreFunction
import signal.CancelListener
import sqlite.NoBackupOpenHelper
import store.EventStore
import sync.GuardedBlock
import tasks.FailureListener
import tasks.ReportSender
import tasks.SuccessListener
import tasks.TaskContinuation
import transport.TransportHelper
import ui.UiRunnable
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Implements several single-method callbacks; [kind] picks the behaviour
 * where one method serves more than one caller, and [target] holds the
 * object the caller captured.
 */
class MultiCallback(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : ReportSender,
    OpenHelperFactory,
    SuccessListener,
    OnCompleteListener<Any?>,
    ResultListener,
    FailureListener,
    DeferredHandler,
    GuardedBlock,
    CancelListener,
    InsetsListener,
    TaskContinuation {

    /**
     * Posts one batch and never throws for connect, host or encode failures: connect and host
     * failures become status 500 and encode or write failures become 400, each with no redirect
     * and zero wait. Redirects 301, 302 and 307 return the Location header as a URL, any other
     * non-200 code is returned as is, and a 200 body is parsed for its wait time.
     */
    @Throws(IOException::class)
    fun upload(transportContext: TransportHelper): o4_2 {
        val backend = target as TransportBackend
        val url = transportContext.url as URL
        if (Log.isLoggable("TRuntime." + "CctTransportBackend", 4)) Log.i(
            "TRuntime." + "CctTransportBackend", String.format("Making request to: %s", url)
        )
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 30000
        conn.readTimeout = backend.readTimeout
        conn.doOutput = true
        // Redirects are not followed here, so the Location can be handed back to the caller.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.setRequestProperty(
            "User-Agent",
            String.format("datatransport/%s android/", "3.1.9")
        )
        // The body below is always gzipped, so this header must match; Accept-Encoding lets the
        // server gzip its reply, which the read path checks for.
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = transportContext.apiKey as String?
        if (apiKey != null) conn.setRequestProperty("X-Goog-Api-Key", apiKey)
        try {
            // Closing the gzip stream at the end of its use block writes the gzip trailer, so the
            // body is complete before responseCode is read.
            conn.outputStream.use { s ->
                GZIPOutputStream(s).use { gzipStream ->
                    val jsonWriter = BufferedWriter(OutputStreamWriter(gzipStream))
                    val body = transportContext.requestBody as LogBatch
                    val jsonPayloadCodec = backend.encoder.config as EncoderConfig
                    // The backend's EncoderConfig decides the JSON shape of LogBatch, and
                    // ignoreNullValues controls whether null fields are written.
                    val objectWriter = JsonObjectWriter(
                        jsonWriter,
                        jsonPayloadCodec.objectEncoders,
                        jsonPayloadCodec.valueEncoders,
                        jsonPayloadCodec.fallbackEncoder,
                        jsonPayloadCodec.ignoreNullValues
                    )
                    objectWriter.add(body)
                    objectWriter.finish()
                    // The BufferedWriter itself is never closed, so this flush is what moves its
                    // buffered characters into the gzip stream; without it the tail of the JSON
                    // would be lost.
                    objectWriter.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            ReflectionUtils.error(
                "CctTransportBackend",
                "Couldn't open connection, returning with 500",
                e
            )
            return o4_2(500, null, 0L)
        } catch (e: UnknownHostException) {
            ReflectionUtils.error(
                "CctTransportBackend",
                "Couldn't open connection, returning with 500",
                e
            )
            return o4_2(500, null, 0L)
        } catch (e: EncodingFailure) {
            ReflectionUtils.error(
                "CctTransportBackend",
                "Couldn't encode request, returning with 400",
                e
            )
            return o4_2(400, null, 0L)
        } catch (e: IOException) {
            // Any other I/O failure while writing, including one after the connection opened, is
            // treated as an encoding problem and returns 400.
            ReflectionUtils.error(
                "CctTransportBackend",
                "Couldn't encode request, returning with 400",
                e
            )
            return o4_2(400, null, 0L)
        }
        // Reading responseCode sends the request and waits for the status, so I/O errors from here
        // on are not caught and leave as IOException, as @Throws declares.
        val responseCode = conn.responseCode
        if (Log.isLoggable("TRuntime." + "CctTransportBackend", 4)) Log.i(
            "TRuntime." + "CctTransportBackend", String.format("Status Code: %d", responseCode)
        )
        ReflectionUtils.debug(
            "CctTransportBackend",
            "Content-Type: %s",
            conn.getHeaderField("Content-Type")
        )
        ReflectionUtils.debug(
            "CctTransportBackend",
            "Content-Encoding: %s",
            conn.getHeaderField("Content-Encoding")
        )
        // Example: a 307 whose Location names another host returns o4_2(307, thatUrl, 0), so the
        // caller can repeat the upload there; a missing Location makes URL(newUrl) throw.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val newUrl = conn.getHeaderField("Location")
            return o4_2(responseCode, URL(newUrl), 0L)
        }
        if (responseCode != 200) return o4_2(responseCode, null, 0L)
        // The body is decompressed only when the reply says gzip; either way LogResponse.parse
        // reads it and its waitMillis becomes the third o4_2 value.
        conn.inputStream.use { inputStream ->
            if ("gzip" == conn.getHeaderField("Content-Encoding")) {
                GZIPInputStream(inputStream).use { gzipStream ->
                    val response = LogResponse.parse(
                        BufferedReader(InputStreamReader(gzipStream))
                    )
                    return o4_2(responseCode, null, response.waitMillis)
                }
            } else {
                val response = LogResponse.parse(
                    BufferedReader(InputStreamReader(inputStream))
                )
                return o4_2(responseCode, null, response.waitMillis)
            }
        }
    }

    /**
     * Stores the provider's value in the proxy's component slot once the native component becomes
     * available.
     */
    override fun onNativeComponentReady(crashlyticsNativeComponent: Provider) {
        val c = target as NativeComponentProxy
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
        }
        c.component.set(crashlyticsNativeComponent.get() as NativeComponentProxy)
    }

    /**
     * Clears the checking flag, then loads the saved URL, or a freshly built one when none was
     * saved; applyUrl runs before openUrl.
     */
    override fun onResultReady(result: Any?) {
        val activity = target as MainActivity
        activity.isChecking = false
        val webView = activity.savedUrl ?: activity.buildUrl()
        activity.applyUrl(webView)
        activity.openUrl(webView)
    }

    /**
     * Kind 14 deletes the dropped-event rows and stamps the metrics upload time from the store's
     * clock; any other kind reschedules stored events. Both return null.
     */
    override fun execute2(): Any? = when (kind) {
        14 -> {
            val outer = target as StoreAction
            val helper = outer.eventStore as EventStore
            val db = helper.openDatabase()
            // The delete and the update commit together or not at all, because endTransaction
            // rolls back unless setTransactionSuccessful was reached.
            db.beginTransaction()
            try {
                db.compileStatement("DELETE FROM log_event_dropped").execute()
                db.compileStatement(
                    "UPDATE global_log_event_state SET last_metrics_upload_ms=" + helper.clock.now()
                ).execute()
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            null
        }
        else -> {
            val outer = target as q_2
            val intentHandlerDebugMessage = outer.e as EventStore
            for (eventInternal in intentHandlerDebugMessage.inTransaction(StoreFunction(7)) as Iterable<EventContext>) {
                (outer.i as TransportHelper).schedule(eventInternal, 1, false)
            }
            null
        }
    }

    /**
     * Kind 3 calls f(0L) on the subscriber only when both checks pass and g, read under the
     * subscriber's monitor, is false; every other kind forwards value to the captured
     * ValueCallback.
     */
    override fun accept(value: Any?) {
        when (kind) {
            3 -> {
                val firebaseMessaging = target as FirebaseMessaging
                val subscriber = value as x_2
                if (firebaseMessaging.e.c() && subscriber.h.a() != null) {
                    val isRegisteringToken = synchronized(subscriber) { subscriber.g }
                    if (!isRegisteringToken) subscriber.f(0L)
                }
            }
            else -> (target as ValueCallback).invoke(value)
        }
    }

    /**
     * Builds an open helper in the no-backup directory; a null or empty name is passed to
     * Failures.illegalArgument, and null is returned if that call returns.
     */
    override fun createOpenHelper(configuration: OpenHelperConfiguration): OpenHelper? {
        val context = target as Context
        val name = configuration.name
        val callback = configuration.callback
        if (name == null || name.isEmpty()) {
            Failures.illegalArgument("Must set a non-null database name to a configuration that uses the no backup directory.")
            return null
        } else {
            return NoBackupOpenHelper(context, name, callback, true, true)
        }
    }

    /**
     * When the remote config fetch fails, a device without internet gets UiRunnable(20) posted to
     * the UI thread and the method stops; with internet, the flow continues with the default
     * config and null.
     */
    override fun onFetchFailed(exception: Exception) {
        val activity = target as PreLoaderActivity
        Log.e("PreLoaderActivity", "RemoteConfig fetch failed", exception)
        if (!activity.hasInternet2()) {
            activity.runOnUiThread(UiRunnable(20, activity))
            return
        }
        val remoteConfig = (ComponentRegistry.getInstance().get(RemoteConfigProvider::class.java) as RemoteConfigProvider).getDefault()
        activity.proceedToNextScreen(remoteConfig, null)
    }

    /**
     * Counts down the latch whatever the task's outcome, so a waiter wakes on success and on
     * failure alike.
     */
    override fun onTaskComplete(task: Task<*>?): Any? {
        (target as CountDownLatch).countDown()
        return null
    }

    /**
     * Turns the reported insets into margins on the content view and returns CONSUMED, so they are
     * not dispatched further.
     */
    override fun onApplyInsets(
        view: View,
        windowInsets: WindowInsetsWrapper
    ): WindowInsetsWrapper? {
        val activity = target as WebViewActivity
        val insets = windowInsets.impl.getInsets(655)
        val content = (activity.binding.value as ActivityWebViewBinding).content
        val lp = content.layoutParams
            ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
        // Only MarginLayoutParams carry margins; other params are set back unchanged, and a null
        // layoutParams has already thrown NullPointerException.
        if (lp is ViewGroup.MarginLayoutParams) {
            lp.topMargin = insets.top
            lp.leftMargin = insets.left
            lp.bottomMargin = insets.bottom
            lp.rightMargin = insets.right
        }
        content.layoutParams = lp
        return WindowInsetsWrapper.CONSUMED
    }

    /**
     * The result depends only on the captured FetchResult handed to ReflectionUtils.forResult;
     * argument is only cast.
     */
    override fun fetchTask(argument: Any?): Task<*> {
        val s = target as FetchResult
        val eventPropagator = argument as ConfigContainer
        return ReflectionUtils.forResult(s)
    }

    override fun onCancel() {
        val w = target as PendingOperation
        w.cancel()
    }

    /**
     * Runs when the task completes, whatever its outcome: kind 4 passes the captured Intent to
     * a0_2.c, kind 5 calls c(null) on the captured c0_2's b, and any other kind cancels the
     * captured future without interrupting it.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            4 -> a0_2.c(target as Intent)
            5 -> (target as c0_2).b.c(null)
            else -> (target as ScheduledFuture<*>).cancel(false)
        }
    }
}
