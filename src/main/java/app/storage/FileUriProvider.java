/*
 * File helpers for downloads: a content Uri through the app's FileProvider, and a free file name in
 * the public Downloads folder.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

public final class FileUriProvider {
    /** The authority is the one the manifest declares: the package name plus ".fileprovider". */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Returns name if no such file is in Downloads yet, else the first free name-1, name-2 … */
    public static String resolveFileName(Context context, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String extension = dot < 0 ? "" : name.substring(dot);
        String candidate = name;
        for (int i = 1; new File(dir, candidate).exists(); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }
}
