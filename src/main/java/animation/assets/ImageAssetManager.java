/*
 * Holds what image drawing needs: an asset folder path, the host view's Context and an image map.
 * When the callback is not a View, a warning is logged, the passed map is set aside for a fresh
 * empty one and the context stays null, so callers cannot count on their map being kept.
 */
package animation.assets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;

import logs.WarningLog;

public final class ImageAssetManager {
    public static final Object LOCK = new Object();
    public String imageAssetsFolder;
    public final HashMap images;
    public final Context context;

    public ImageAssetManager(Drawable.Callback callback, String filePath, HashMap hash) {
        // A null or empty path is stored unchanged, while a path such as "img" is stored as
        // "img/".
        this.imageAssetsFolder = filePath;
        // The folder is always kept with a trailing slash.
        if (!TextUtils.isEmpty(filePath) && filePath.charAt(filePath.length() - 1) != '/') {
            this.imageAssetsFolder = filePath.concat("/");
        }
        if (!(callback instanceof View)) {
            WarningLog.warn("LottieDrawable must be inside of a view for images to work.");
            this.images = new HashMap();
            this.context = null;
            return;
        }
        this.context = ((View) callback).getContext();
        this.images = hash;
    }
}
