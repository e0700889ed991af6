/*
 * Holds several unrelated behaviours in one class, and the constructor used fixes the kind field
 * that selects among them: writing a marker file, saving a base64 data URL image from a web view
 * to the public Pictures folder and notifying the user, passing a stored argument array on, and
 * chaining report tasks after settings arrive. The two Object fields primary and secondary hold
 * different types for each kind, and each method casts them to what its own constructor stored.
 * Calling a method on an instance built by another constructor therefore fails with
 * ClassCastException. Only m switches on kind; the other methods assume the matching constructor
 * was used.
 */
package app.reporting;

import a5.t1_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import app.web.MediaScanListener;
import app.web.WebLog;

import com.google.android.gms.tasks.Task;
import com.ixvavel.pin.up.templates.R;
import com.ixvavel.pin.up.templates.screens.WebViewActivity;

import d7.d_2;

import e0.k_2;

import e5.g;

import app.webview.back.f0_2;

import f7.c_2;

import files.FileUriProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.text.StringsKt;

import z1.e_2;
import z1.f_2;

public final class DownloadHandler implements g, f_2 {
    // Selects which behaviour this instance performs; set by the constructor that built it.
    public final int kind;
    /**
     * Its meaning depends on kind: the executor for kinds 0 and 1, the marker name for 3, the
     * activity for 5, the query string for 6, and a new counter for 4.
     */
    public final Object primary;
    /**
     * Paired with primary: the controller or callback for kinds 0 and 1, the file store for 3, the
     * web tag for 5 and the argument array for 6. The default branch of m requires a p_2 here.
     */
    public final Object secondary;

    /**
     * Kind 4 starts with two new counters at zero.
     */
    public DownloadHandler() {
        this.kind = 4;
        this.primary = new AtomicInteger();
        this.secondary = new AtomicInteger();
    }

    /**
     * The argument order puts secondary before primary, so callers pass (secondary, kind,
     * primary).
     */
    public DownloadHandler(Object secondary, int kind, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    public DownloadHandler(String markerName, d_2 fileStore) {
        this.kind = 3;
        this.primary = markerName;
        this.secondary = fileStore;
    }

    public DownloadHandler(WebViewActivity webViewActivity, String webTag) {
        this.kind = 5;
        this.primary = webViewActivity;
        this.secondary = webTag;
    }

    public DownloadHandler(String query, Object[] args) {
        this.kind = 6;
        this.primary = query;
        this.secondary = args;
    }

    /**
     * For kind 0, m later reads the reporter from this controller and runs a task on this
     * executor.
     */
    public DownloadHandler(m_2 controller, Executor executor, String name) {
        this.kind = 0;
        this.secondary = controller;
        this.primary = executor;
    }

    @Override
    public final String a() {
        // Only valid when primary holds a String, which means kinds 3 and 6.
        return (String) this.primary;
    }

    public final void createMarker() {
        // Creates an empty file with this name inside the file store's directory. An IOException
        // is logged and swallowed, and a false result from createNewFile for an existing marker is
        // ignored.
        String markerName = (String) this.primary;
        try {
            d_2 fileStore = (d_2) this.secondary;
            new File((File) fileStore.b, markerName).createNewFile();
            return;
        } catch (IOException e) {
            Log.e("FirebaseCrashlytics", "Error creating marker: ".concat(markerName), e);
            return;
        }
    }

    public final void saveBase64Image(String base64Data) {
        WebViewActivity webViewActivity = (WebViewActivity) this.primary;
        String webTag = (String) this.secondary;
        try {
            // The payload and the mime type are cut out of the data URL using the "base64,",
            // "data:" and ";base64" markers.
            String encoded = StringsKt.q(base64Data, "base64,");
            String mimeType = StringsKt.s(StringsKt.q(base64Data, "data:"), ";base64");
            // The extension defaults to .bin. The hash code narrows the candidate and equals
            // confirms it, so only the exact strings image/jpeg, image/png and image/webp become
            // .jpg, .png and .webp; image/gif, for example, stays .bin.
            int hashCode = mimeType.hashCode();
            String extension = ".bin";
            if (hashCode == -1487394660) {
                if (mimeType.equals("image/jpeg")) {
                    extension = ".jpg";
                }
            } else if (hashCode != -1487018032) {
                if (hashCode == -879258763 && mimeType.equals("image/png")) {
                    extension = ".png";
                }
            } else if (mimeType.equals("image/webp")) {
                extension = ".webp";
            }
            // The name is built from the current millisecond time, so each save normally gets a
            // distinct file.
            final String fileName = "download_" + System.currentTimeMillis() + extension;
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which the
            // outer catch turns into an error log and a toast.
            final byte[] bytes = Base64.decode(encoded, 0);
            final String details = "mime=" + mimeType + " file=" + fileName + " bytes=" + bytes.length;
            String tag = "DownloadHandler";
            Log.i(tag, "[WEB][" + webTag + "][" + tag + "][DOWNLOAD_BASE64] " + details);
            final File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The result of mkdirs is not checked. If the folder still cannot be created, the
            // FileOutputStream constructor throws and the catch below reports it.
            if (!pictureDir.exists()) {
                pictureDir.mkdirs();
            }
            final File file = new File(pictureDir, fileName);
            FileOutputStream stream = new FileOutputStream(file);
            try {
                stream.write(bytes);
            } catch (Throwable th) {
                // Close the stream, keeping the original failure, then rethrow it.
                f0_2.m(stream, th);
                throw th;
            }

            // Scanning and notifying run only after the stream is closed, so the scanner sees the
            // complete file.
            stream.close();
            // Asks the media scanner to index the new file under its mime type so galleries can
            // list it; MediaScanListener receives the callback.
            MediaScannerConnection.scanFile(
                    webViewActivity,
                    new String[]{file.getAbsolutePath()},
                    new String[]{mimeType},
                    new MediaScanListener()
            );

            showDownloadNotification(fileName);
            return;
        } catch (final Exception e) {
            final String error = e.getMessage();
            WebLog.logError(webTag, "DownloadHandler", "ERROR", p1.a_2.k("handleBase64Download failed: ", error), e);
            Toast.makeText(webViewActivity, "Ошибка сохранения файла: " + error, Toast.LENGTH_LONG).show();
        }
    }

    public final void showDownloadNotification(String fileName) {
        // Casts primary to the activity, so only kind 5 instances can call this.
        final Context ctx = (WebViewActivity) this.primary;

        final NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final String CHANNEL_ID = "download_channel";
        // Re-creating a channel that already exists with this id does not add a second channel, so
        // this runs safely on every call.
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_HIGH)
        );

        k_2 builder = new k_2(ctx, CHANNEL_ID);
        builder.e = k_2.b("Файл сохранён");
        builder.f = k_2.b(fileName);
        builder.v.icon = android.R.drawable.stat_sys_download_done;
        builder.d(Notification.FLAG_AUTO_CANCEL, true);

        Notification notification = builder.a();

        // The id is the millisecond time cast to int, so each download normally gets its own
        // notification instead of replacing the previous one.
        nm.notify((int) System.currentTimeMillis(), notification);
    }

    public final void showFileOpenNotification(File file) {
        WebViewActivity webViewActivity = (WebViewActivity) this.primary;
        String webTag = (String) this.secondary;
        // Uses the same download_channel id as showDownloadNotification, so both register one
        // shared channel. This version also sets a description, lights and vibration.
        Object systemService = webViewActivity.getSystemService("notification");
        NotificationManager notificationManager = (NotificationManager) systemService;
        String CHANNEL_ID = "download_channel";
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Downloads", 4);
        notificationChannel.setDescription("Shows notifications when a file is downloaded");
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationManager.createNotificationChannel(notificationChannel);
        // For a missing file, no notification is posted; only an error is logged with the absolute
        // path.
        if (file.exists()) {
            try {
                // A content Uri from FileUriProvider is used rather than a raw path so another app
                // can open the file. The declared type is always image/png, whatever the file's
                // real extension.
                Uri uri = FileUriProvider.getUriForFile(webViewActivity, file);
                Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "image/png").addFlags(268435457);
                PendingIntent activity = PendingIntent.getActivity(webViewActivity, 0, intent, 67108864 | 134217728);
                k_2 notificationBuilder = new k_2(webViewActivity, CHANNEL_ID);
                notificationBuilder.v.icon = R.drawable.splash_logo;
                notificationBuilder.e = k_2.b("Download complete");
                notificationBuilder.f = k_2.b("Tap to view the image");
                notificationBuilder.d(16, true);
                notificationBuilder.j_2 = 1;
                notificationBuilder.g = activity;
                // The fixed id 1 makes each new notification replace the last one, unlike the
                // time-based ids in showDownloadNotification.
                notificationManager.notify(1, notificationBuilder.a());
                String details = "open-uri=" + uri;
                String tag = "DownloadHandler";
                Log.i(tag, "[WEB][" + webTag + "][" + tag + "][NOTIFY] " + details);
                return;
            } catch (Exception e) {
                WebLog.logError(webTag, "DownloadHandler", "ERROR", p1.a_2.k("showFileOpenNotification failed: ", e.getMessage()), e);
                return;
            }
        }
        WebLog.logError(webTag, "DownloadHandler", "ERROR", p1.a_2.k("File does not exist for notification: ", file.getAbsolutePath()), null);
    }

    @Override
    public final void f(e_2 program) {
        // Only works for kind 6 instances, whose secondary is the argument array.
        p4.a_2.e(program, (Object[]) this.secondary);
    }

    @Override
    public final Task m(Object obj) {
        // Kinds 0 and 1 expect c_2 settings as input; every other kind expects a Boolean and needs
        // secondary to be a p_2.
        Task result;
        switch (this.kind) {
            case 0:
                c_2 settings = (c_2) obj;
                p_2 reporter = ((m_2) this.secondary).u;
                // Null settings only logs a warning and returns f0_2.t(null) without touching the
                // reporter.
                if (settings == null) {
                    Log.w("FirebaseCrashlytics", "Received null app settings, cannot send reports at crash time.", null);
                    result = f0_2.t(null);
                } else {
                    // Otherwise, the task from p_2.b and the reporter's m.y task on the stored
                    // executor are combined through f0_2.I.
                    result = f0_2.I(Arrays.asList(new Task[]{p_2.b(reporter), reporter.m.y(null, (Executor) this.primary)}));
                }
                break;
            case 1:
                c_2 startupSettings = (c_2) obj;
                t1_2 callback = (t1_2) this.secondary;
                if (startupSettings == null) {
                    Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null);
                    result = f0_2.t(null);
                } else {
                    // Kind 1 reaches the reporter through the callback, whose e field must be a
                    // DownloadHandler holding a p_2. The three calls run in order, and their
                    // results are discarded before f0_2.t(null) is returned.
                    DownloadHandler owner = (DownloadHandler) callback.e;
                    p_2 ownerReporter = (p_2) owner.secondary;
                    p_2.b((p_2) owner.secondary);
                    ownerReporter.m.y(null, (Executor) this.primary);
                    ownerReporter.q.c(null);
                    result = f0_2.t(null);
                }
                break;
            default:
                // Wraps this instance and the Boolean in a kind 3 t1_2, hands it to the reporter's
                // e.y, and returns that task.
                return ((p_2) this.secondary).e.y(new t1_2(this, 3, (Boolean) obj));
        }
        return result;
    }
}
