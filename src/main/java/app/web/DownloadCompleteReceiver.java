/*
 * Handles download-complete broadcasts by looking up the finished download in DownloadManager and
 * passing the file's name to a callback. A download that is not found, or that has no local file,
 * produces no callback.
 */
package app.web;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.callback.CallbackFunction;

import kotlin.text.StringsKt;

public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public final String tag;
    public final CallbackFunction callback;

    public DownloadCompleteReceiver(String tag, CallbackFunction callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (intent == null) return;

        // A missing extra gives -1, which is still logged and queried like any other id.
        final long downloadId = intent.getLongExtra("extra_download_id", -1L);
        // The receiver's tag is passed as WebLog's prefix, with DownloadReceiver as the Android
        // log tag.
        WebLog.logInfo(tag, "DownloadReceiver", "COMPLETE", "downloadId=" + downloadId);

        DownloadManager manager = (DownloadManager) context.getSystemService("download");
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor.moveToFirst()) {
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow("local_uri"));
            // У неудавшейся загрузки локального файла нет
            if (localUri != null) {
                // Имя файла — часть после последнего '/'
                String fileName = StringsKt.substringAfterLast(localUri, "/", localUri);
                WebLog.logInfo(tag, "DownloadReceiver", "FILE", "localUri=" + localUri + " name=" + fileName);
                // Only the name is passed on, not the full local URI.
                callback.invoke(fileName);
            }
        }
        // Closed on every normal path, whether or not a row was found.
        cursor.close();
    }
}
