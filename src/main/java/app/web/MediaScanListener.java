/*
 * Logs the media scanner's answer for a saved file.
 */
package app.web;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        Log.i("DownloadHandler", "[DownloadHandler][MEDIA_SCAN] path=" + path + " uri=" + uri);
    }
}
