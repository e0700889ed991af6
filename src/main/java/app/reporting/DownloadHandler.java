/*
 * Saves a base64 data URL image from a web view to the public Pictures folder and notifies the
 * user, and posts the download notifications. The two Object fields primary and secondary hold
 * the activity and the web tag, and each method casts them to those types.
 */
package app.reporting;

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

import com.ixvavel.pin.up.templates.R;
import com.ixvavel.pin.up.templates.screens.WebViewActivity;

import androidx.core.app.NotificationCompat;

import app.storage.FileUriProvider;
import app.text.TextJoin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class DownloadHandler {
    /**
     * The activity.
     */
    public final Object primary;
    /**
     * Paired with primary: the web tag.
     */
    public final Object secondary;

    public DownloadHandler(WebViewActivity webViewActivity, String webTag) {
        this.primary = webViewActivity;
        this.secondary = webTag;
    }

    /** The activity, held in primary. */
    public final Object getActivity() {
        return primary;
    }

    /** The web tag, held in secondary. */
    public final Object getSessionId() {
        return secondary;
    }

    /** The download-complete callback's name for showDownloadNotification. */
    public final void download(String fileName) {
        showDownloadNotification(fileName);
    }

    public final void saveBase64Image(String base64Data) {
        WebViewActivity webViewActivity = (WebViewActivity) this.primary;
        String webTag = (String) this.secondary;
        try {
            // The payload and the mime type are cut out of the data URL using the "base64,",
            // "data:" and ";base64" markers.
            String encoded = StringsKt.substringAfter(base64Data, "base64,", base64Data);
            String afterData = StringsKt.substringAfter(base64Data, "data:", base64Data);
            String mimeType = StringsKt.substringBefore(afterData, ";base64", afterData);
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
                CloseableKt.closeFinally(stream, th);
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
            WebLog.logError(webTag, "DownloadHandler", "ERROR", TextJoin.concatPair("handleBase64Download failed: ", error), e);
            Toast.makeText(webViewActivity, "Ошибка сохранения файла: " + error, Toast.LENGTH_LONG).show();
        }
    }

    public final void showDownloadNotification(String fileName) {
        final Context ctx = (WebViewActivity) this.primary;

        final NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        final String CHANNEL_ID = "download_channel";
        // Re-creating a channel that already exists with this id does not add a second channel, so
        // this runs safely on every call.
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_HIGH)
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
        builder.setContentTitle("Файл сохранён");
        builder.setContentText(fileName);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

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
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_HIGH);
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
                Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "image/png").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                PendingIntent contentIntent = PendingIntent.getActivity(webViewActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(webViewActivity, CHANNEL_ID);
                notificationBuilder.setSmallIcon(R.drawable.splash_logo);
                notificationBuilder.setContentTitle("Download complete");
                notificationBuilder.setContentText("Tap to view the image");
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                notificationBuilder.setContentIntent(contentIntent);
                // The fixed id 1 makes each new notification replace the last one, unlike the
                // time-based ids in showDownloadNotification.
                notificationManager.notify(1, notificationBuilder.build());
                String details = "open-uri=" + uri;
                String tag = "DownloadHandler";
                Log.i(tag, "[WEB][" + webTag + "][" + tag + "][NOTIFY] " + details);
                return;
            } catch (Exception e) {
                WebLog.logError(webTag, "DownloadHandler", "ERROR", TextJoin.concatPair("showFileOpenNotification failed: ", e.getMessage()), e);
                return;
            }
        }
        WebLog.logError(webTag, "DownloadHandler", "ERROR", TextJoin.concatPair("File does not exist for notification: ", file.getAbsolutePath()), null);
    }
}
