/*
 * Runs on the UI thread after an external app launch to tidy the WebView. A WebView whose parent
 * is itself a WebView is detached and destroyed. Otherwise, for a bank handoff with history, the
 * WebView steps back one page.
 */
package app.web;

import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import kotlin.text.StringsKt;

public final class PopupCloser implements Runnable {
    public final UrlRouter router;
    public final BankAppTarget target;
    public final boolean bankHandoff;

    public PopupCloser(UrlRouter router, WebView webView, BankAppTarget target, boolean bankHandoff) {
        this.router = router;
        this.webView = webView;
        this.target = target;
        this.bankHandoff = bankHandoff;
    }
    public final WebView webView;

    @Override
    public final void run() {
        String tag = this.target.tag;
        String logPrefix = router.logPrefix;
        ViewParent parent = webView.getParent();
        ViewGroup group = null;
        if (parent instanceof ViewGroup) {
            group = (ViewGroup) parent;
        }

        // Removing the view before destroying it keeps the parent from holding a destroyed child.
        if (group != null && group instanceof WebView) {

            group.removeView(webView);
            webView.destroy();
            Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][" + tag + "] closed popup WebView after handoff");

        } else if (bankHandoff && webView.canGoBack()) {
            String currentUrl = webView.getUrl();
            String url = currentUrl;
            if (currentUrl == null) url = "";

            // History is kept when the page is an ordinary one. Only about:blank, a URL that
            // resolveTarget maps to a bank, or a blank value leads on to
            // goBack.
            if (!StringsKt.isBlank(url) && !url.equals("about:blank") && router.resolveTarget(url) == null) {
                return;
            }

            Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][" + tag + "] " + "goBack after bank handoff url=".concat(url));
            webView.goBack();
        }
    }
}
