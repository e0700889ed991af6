/*
 * Decides whether a URL loaded in the WebView belongs to a banking or payment app and, if so,
 * hands it off to that app outside the WebView. handlePageStarted asks resolveTarget to map the
 * URL, by store-page id, fragment or host, to a BankAppTarget. openExternalApp then tries a chain
 * of intents that ends with a store page in the browser, and posts a PopupCloser to tidy the
 * WebView afterwards. openSpecificLink and openDeepLink are separate entry points that open a
 * given link or its store page. Every launch goes through the activity, and logPrefix marks every
 * log line.
 */
package app.web;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import callback.CallbackFactory;
import app.logging.AppLogger;
import app.reporting.DownloadHandler;
import app.text.TextJoin;

import com.ixvavel.pin.up.templates.screens.WebViewActivity;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Маршрутизация URL в WebView до внешних обработчиков.
 */
public final class UrlRouter {
    public final WebViewActivity activity;
    public final DownloadHandler downloadHandler;
    public final CallbackFactory printCallback;
    /**
     * Becomes the second bracketed field of each log line here, and PopupCloser also reads it for
     * its own messages.
     */
    public final String logPrefix;
    public boolean opened;

    public UrlRouter(
            WebViewActivity activity,
            DownloadHandler downloadHandler,
            CallbackFactory printCallback,
            String logPrefix
    ) {
        this.activity = activity;
        this.downloadHandler = downloadHandler;
        this.printCallback = printCallback;
        this.logPrefix = logPrefix;
    }

    public final List<String> customSchemes = CollectionsKt.listOf(new String[]{
            "tinkoffbank://",
            "freelancecase://",
            "tbank://",
            "tguard://",
            "feedaways://",
            "yourmoney://",
            "toffice://",
            "mobtrs://"
    });

    /**
     * Turns a deep link into a launchable intent, pinned to packageName when one is given.
     * Intent.parseUri throws URISyntaxException on a malformed intent: URI, and openExternalApp
     * catches that as a plain Exception to move to its next fallback.
     */
    public static Intent buildIntent(String url, String packageName) throws URISyntaxException {
        if (StringsKt.startsWith(url, "intent:", true)) {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // Ссылка со страницы не должна адресовать произвольный компонент приложения
            intent.addCategory("android.intent.category.BROWSABLE");
            // With the component and selector gone, the app is found through intent filters alone,
            // narrowed only by the package set below. BROWSABLE limits matches to activities that
            // accept links from a browser.
            intent.setComponent(null);
            intent.setSelector(null);
            Uri data = intent.getData();
            if (data != null && StringsKt.equals(data.getScheme(), "intent", false)) {
                // Only the scheme is swapped for https; buildUpon keeps the host, path, query and
                // fragment as they were parsed.
                intent.setData(data.buildUpon().scheme("https").build());
            }
            // If parseUri left no data, data is built from the URL text itself so the intent still
            // has something to view.
            if (intent.getData() == null) {
                // Адрес из тела intent:-ссылки без ведущих '/'
                String body = StringsKt.removePrefix(url, "intent:");
                String address = StringsKt.substringBefore(body, "#Intent", body);
                char[] trimChars = new char[]{'/'};
                int start = 0;
                int length = address.length();
                // start only advances while trimChars contains the character, so it
                // stays within 0..length and the subSequence below never runs past the end.
                while (start < length && ArraysKt.contains(trimChars, address.charAt(start))) {
                    start++;
                }
                CharSequence rest = start < length ? address.subSequence(start, length) : "";
                intent.setData(Uri.parse("https://" + rest.toString()));
            }
            // A null or blank package leaves the intent open to any
            // matching app. openExternalApp relies on this for its second attempt, which passes
            // null.
            if (packageName != null && !StringsKt.isBlank(packageName)) {
                intent.setPackage(packageName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        // Every other URL, including custom schemes and plain https, becomes a VIEW intent with
        // the URL as its data, the same BROWSABLE category and the optional package.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.addCategory("android.intent.category.BROWSABLE");
        if (packageName != null && !StringsKt.isBlank(packageName)) {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns base plus '#' and fragment, or returns fallback unchanged when the fragment is null
     * or is blank. resolveTarget passes the original URL as fallback, so a
     * target with no QR fragment keeps the URL it came with.
     */
    public static String withFragment(String base, String fragment, String fallback) {
        if (fragment != null && !StringsKt.isBlank(fragment)) {
            // Отбрасываем завершающие '#'
            char[] trimChars = new char[]{'#'};
            int end = base.length();
            String trimmed;

            // end walks down from the last index until trimChars rejects a character. If it never
            // rejects one, end reaches -1 and the result is just '#' plus the fragment.
            while (true) {
                --end;
                if (end < 0) {
                    trimmed = "";
                    break;
                }

                if (!ArraysKt.contains(trimChars, base.charAt(end))) {
                    trimmed = base.subSequence(0, end + 1).toString();
                    break;
                }
            }

            return trimmed + "#" + fragment;
        }
        return fallback;
    }

    /** Хост совпадает с одним из доменов или является его поддоменом. */
    public static final boolean matchesHost(String host, String... domains) {
        // A domain matches exactly or as a suffix after a dot, so for domain d the hosts d and m.d
        // match but xd does not. The comparison is case-sensitive, which is why resolveTarget
        // lowercases the host first. With no domains given, the result is false.
        for (String domain : domains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the app for target, stepping down through fallbacks until one works, then queues a
     * PopupCloser on the view. Stopping the load first keeps the WebView from also loading the
     * link being handed off. bankHandoff is only passed through to PopupCloser, where it allows
     * goBack.
     */
    public final void openExternalApp(WebView view, BankAppTarget target, boolean bankHandoff) {
        if (view != null) {
            view.stopLoading();
        }

        String packageName = target.packageName;
        String deepLink = target.deepLink;
        String tag = target.tag;

        if (StringsKt.isBlank(packageName)) {
            // Пакет не задан: ссылку открывает система как App Link
            String host;
            // A deep link that Uri.parse can't handle only loses its host in the log; the launch
            // below is still tried.
            try {
                host = Uri.parse(deepLink).getHost();
            } catch (Throwable e) {
                host = null;
            }
            String viewMessage = "tag=" + tag + " App Link VIEW host=" + host;
            AppLogger.log("[WEB][", logPrefix, "][UrlRouter][EXTERNAL_APP] ", viewMessage, "UrlRouter");

            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(deepLink));
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only ActivityNotFoundException is caught on this branch. Any other exception
                // leaves the method, and no PopupCloser is posted.
                activity.startActivity(intent);
                String openedMessage = "tag=" + tag + " App Link opened";
                Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][EXTERNAL_APP] " + openedMessage);
            } catch (ActivityNotFoundException e) {
                WebLog.logWarning(logPrefix, "UrlRouter", "EXTERNAL_APP", TextJoin.concatTriple("tag=", tag, " no handler"), e);
                // Only the OMONEY tag gets a store-page fallback here; other tags just log the
                // miss.
                if (tag.equals("OMONEY")) {
                    openInBrowser("https://play.google.com/store/apps/details?id=kg.o.nurtelecom");
                }
            }
        } else {
            WebLog.logInfo(logPrefix, "UrlRouter", tag, "app link detected: " + deepLink + " package=" + packageName);

            try {
                activity.startActivity(buildIntent(deepLink, packageName));
                WebLog.logInfo(logPrefix, "UrlRouter", tag, "app link opened");
            } catch (Exception e) {
                // Any failure, including a URISyntaxException from buildIntent, moves on to the
                // same link with no package.
                WebLog.logWarning(logPrefix, "UrlRouter", tag.concat("_FAIL"), TextJoin.concatPair("Failed to open app link: ", e.getMessage()), null);
                try {
                    activity.startActivity(buildIntent(deepLink, null));
                    WebLog.logInfo(logPrefix, "UrlRouter", tag, "opened via fallback intent");
                } catch (Exception fallbackError) {
                    String fallbackMessage = fallbackError.getMessage();
                    WebLog.logWarning(logPrefix, "UrlRouter", tag.concat("_FALLBACK_FAIL"), fallbackMessage == null ? "fallback failed" : fallbackMessage, null);

                    // launched stays false when the package has no launch intent or when starting
                    // it throws.
                    boolean launched = false;
                    try {
                        // The PackageManager returns null when the package is not installed or has
                        // no launcher activity.
                        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(launchIntent);
                            WebLog.logInfo(logPrefix, "UrlRouter", tag, "opened via launch intent (no deep link)");
                            launched = true;
                        }
                    } catch (Exception launchError) {
                        String launchMessage = launchError.getMessage();
                        WebLog.logWarning(logPrefix, "UrlRouter", tag.concat("_LAUNCH_FAIL"), launchMessage == null ? "launch failed" : launchMessage, null);
                    }

                    if (!launched) {
                        // Last resort: the package's store page in the browser. openInBrowser
                        // catches nothing, so a failure there leaves this method.
                        openInBrowser("https://play.google.com/store/apps/details?id=".concat(packageName));
                    }
                }
            }
        }

        if (view != null) {
            // The post runs after this method returns, on the view's thread, so the WebView is
            // closed or sent back only after the launch has been issued.
            view.post(new PopupCloser(this, view, target, bankHandoff));
        }

    }

    /**
     * Page-start hook. Returns true once the URL has been handed to an app, and false for a null
     * URL, a blank one, or one that resolveTarget leaves unmatched.
     */
    public final boolean handlePageStarted(WebView view, String url) {
        if (url == null) return false;
        if (StringsKt.isBlank(url)) return false;

        final BankAppTarget target = resolveTarget(url);
        if (target == null) {
            return false;
        } else {
            String tag = target.tag;
            Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][" + tag + "] " + "pageStarted catch: ".concat(url));
            // Page-start handoffs always pass true, which allows PopupCloser to step the WebView
            // back.
            openExternalApp(view, target, true);
            return true;
        }
    }

    /**
     * Opens url directly when packageName is installed; otherwise it opens that package's store
     * page, choosing between two stores by ruStore. Errors from parsing or launching are logged
     * here rather than thrown.
     */
    public final void openSpecificLink(String url, String packageName, boolean ruStore) {
        Context context = activity;
        String message = TextJoin.builderOf("url=", url, " package=", packageName, " ruStore=").append(ruStore).toString();
        AppLogger.log("[WEB][", logPrefix, "][UrlRouter][SPECIFIC_LINK] ", message, "UrlRouter");

        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            boolean installed = false;
            try {
                // getPackageInfo throws for a package that is not installed. Any exception here is
                // treated the same way and leaves installed false.
                context.getPackageManager().getPackageInfo(packageName, 0);
                installed = true;
            } catch (Exception e) {
                // приложение не установлено
            }

            // Even when the package is installed, the VIEW intent is not pinned to packageName, so
            // whichever app handles url opens it.
            if (installed) {
                context.startActivity(intent);
            } else {
                openInBrowser(ruStore
                        ? "https://www.rustore.ru/catalog/app/".concat(packageName)
                        : "https://play.google.com/store/apps/details?id=".concat(packageName));
            }
        } catch (Exception e) {
            WebLog.logError(logPrefix, "UrlRouter", "SPECIFIC_LINK_FAIL", TextJoin.concatPair("error: ", e.getMessage()), e);
        }
    }

    /** Универсальное открытие app-specific deep link. */
    public final void openDeepLink(String url) {
        // resolveActivity checks for a handler first, so an unhandled link never reaches
        // startActivity with this intent.
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        Context context = activity;
        ComponentName handler = intent.resolveActivity(context.getPackageManager());

        if (handler != null) {
            Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][DEEPLINK_OPEN] " + url);
            context.startActivity(intent);
        } else {
            String storeUrl;
            // Each literal tested here picks its own store page; a URL that matches none goes to
            // the general store listing.
            if (StringsKt.startsWith(url, "alfabank://", false)) {
                storeUrl = "https://www.rustore.ru/catalog/app/ru.alfabank.mobile.android";
            } else if (StringsKt.startsWith(url, "tg://", false)) {
                storeUrl = "https://play.google.com/store/apps/details?id=org.telegram.messenger";
            } else if (StringsKt.startsWith(url, "whatsapp://", false)) {
                storeUrl = "https://play.google.com/store/apps/details?id=com.whatsapp";
            } else if (StringsKt.startsWith(url, "instagram://", false)) {
                storeUrl = "https://play.google.com/store/apps/details?id=com.instagram.android";
            } else if (StringsKt.startsWith(url, "viber://", false)) {
                storeUrl = "https://play.google.com/store/apps/details?id=com.viber.voip";
            } else {
                storeUrl = "https://play.google.com/store/apps";
            }

            WebLog.logWarning(logPrefix, "UrlRouter", "DEEPLINK_FALLBACK", storeUrl, null);
            Intent storeIntent = new Intent("android.intent.action.VIEW", Uri.parse(storeUrl));
            context.startActivity(storeIntent);
        }
    }

    /**
     * Plain VIEW intent without BROWSABLE or added flags; any exception from startActivity is left
     * to the caller.
     */
    public final void openInBrowser(String url) {
        Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][OPEN_BROWSER] " + url);
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        activity.startActivity(intent);
    }

    // ===== Bank URL resolving =====

    public final BankAppTarget resolveTarget(String url) {
        // Checks run in a fixed order and the first match wins: store-page ids, then the redirect
        // host carrying a QR fragment, then kgHosts, then host and substring rules. A null result
        // means the URL is not a bank URL.
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Throwable e) {
            uri = null;
        }
        if (uri == null) return null;

        String hostValue = uri.getHost();
        String host;
        if (hostValue != null) {
            host = hostValue.toLowerCase(Locale.ROOT);
        } else {
            host = null;
        }
        // Lowercasing with Locale.ROOT makes the host tests independent of the device locale. A
        // URL with no host gets an empty string, which fails every equals and endsWith test below.
        if (host == null) host = "";

        // playHost is derived exactly as host is, so the two always hold the same value.
        String playHostValue = uri.getHost();
        String playHost;
        if (playHostValue != null) {
            playHost = playHostValue.toLowerCase(Locale.ROOT);
        } else {
            playHost = null;
        }
        if (playHost == null) playHost = "";

        // id приложения из ссылки на Google Play
        String playId = null;
        // Store-page links are recognised by host, a path that contains /store/apps/details and an id query
        // parameter.
        if (playHost.equals("play.google.com") || playHost.endsWith(".play.google.com")) {
            String path = uri.getPath();
            if (StringsKt.contains(path == null ? "" : path, "/store/apps/details", false)) {
                String idParam = uri.getQueryParameter("id");
                if (idParam != null) {
                    String trimmedId = StringsKt.trim(idParam).toString();
                    // A zero-length id leaves playId null, so no switch case is tried.
                    if (trimmedId.length() > 0) {
                        playId = trimmedId;
                    }
                }
            }
        }

        // getFragment gives the decoded fragment; null becomes an empty string so later tests
        // always have a string.
        String fragment = uri.getFragment();
        if (fragment == null) fragment = "";

        // Фрагмент с платёжным QR начинается с "000201"
        String qrFragment;
        if (StringsKt.startsWith(fragment, "000201", false)) {
            qrFragment = fragment;
        } else {
            qrFragment = null;
        }

        // Known ids return before any host rule, so a store link for a known package always wins;
        // unknown ids fall through to the checks below.
        if (playId != null) {
            switch (playId) {
                case "com.appdeuna.wallet":
                    return new BankAppTarget(url, "com.appdeuna.wallet", "DEUNA");
                case "com.kp.megapay.kg":
                    return new BankAppTarget(url, "", "MEGAPAY");
                case "com.kp.kompanion":
                    // For this case and the one at OPTIMA, a QR fragment is moved onto the bank's
                    // own web address through withFragment. Without one, the store link itself
                    // stays the target URL.
                    return new BankAppTarget(withFragment("https://www.kompanion.kg/", qrFragment, url), "com.kp.kompanion", "KOMPANION");
                case "com.soyfri.app":
                    return new BankAppTarget(url, "com.soyfri.app", "FRI");
                case "kz.optimabank.optima24":
                    return new BankAppTarget(withFragment("https://mobile.optima24.kg/index.html", qrFragment, url), "kz.optimabank.optima24", "OPTIMA");
                case "kg.demirbank.mobileib.v3":
                    return new BankAppTarget(url, "kg.demirbank.mobileib.v3", "DEMIR");
                case "kg.o.nurtelecom":
                    return new BankAppTarget(url, "kg.o.nurtelecom", "OMONEY");
                case "kz.kaspi.mobile":
                    return new BankAppTarget(url, "kz.kaspi.mobile", "KASPI");
                case "kg.bta.mobilebank2":
                    return new BankAppTarget(url, "kg.bta.mobilebank2", "BAKAI");
                case "com.maanavan.mb_kyrgyzstan":
                    return new BankAppTarget(url, "com.maanavan.mb_kyrgyzstan", "MBANK");
                default:
                    break;
            }
        }

        boolean appMetricaQr;
        // Only the redirect host and its subdomains are tested for a QR fragment; any other host
        // leaves appMetricaQr false.
        if (!host.equals("redirect.appmetrica.yandex.com") && !host.endsWith(".redirect.appmetrica.yandex.com")) {
            appMetricaQr = false;
        } else {
            appMetricaQr = StringsKt.startsWith(fragment, "000201", false);
        }

        if (appMetricaQr) {
            // Берём фрагмент из исходной строки как есть
            int hashIndex = url.indexOf('#', 0);
            String rawFragment;
            if (hashIndex >= 0 && hashIndex != url.length() - 1) {
                rawFragment = url.substring(hashIndex + 1);
            } else {
                rawFragment = null;
            }
            if (rawFragment != null) {
                fragment = rawFragment;
            }
            // The payload carries over as the fragment of the wallet's web address, and the target
            // gets no package name.
            String qrUrl = "https://api.dengi.o.kg/#".concat(fragment);
            // Only the fragment's length is logged, not its content.
            String message = "AppMetrica ELQR \u2192 api.dengi.o.kg fragmentLen=" + fragment.length();
            Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][OMONEY] " + message);
            return new BankAppTarget(qrUrl, "", "OMONEY");
        }

        // kgHosts holds whole host names, so only those exact hosts qualify here, not their
        // subdomains.
        if (kgHosts.contains(host)) {
            String hostFragment = uri.getFragment();
            boolean omoneyLink;
            if (StringsKt.startsWith(hostFragment == null ? "" : hostFragment, "000201", false)) {
                omoneyLink = true;
            } else {
                String path = uri.getPath();
                omoneyLink = StringsKt.startsWith(path == null ? "" : path, "/l/myo", false);
            }
            // A kgHosts URL that passes neither test falls through to the host rules below.
            if (omoneyLink) {
                String message = "O!Bank App Link host=".concat(host);
                Log.i("UrlRouter", "[WEB][" + logPrefix + "][UrlRouter][OMONEY] " + message);
                return new BankAppTarget(url, "", "OMONEY");
            }
        }

        // From here on, a URL that satisfies more than one rule takes the earliest one, so
        // reordering these blocks changes which app receives such links.
        if (matchesHost(host, "bakai.app", "bakai24.app")) {
            return new BankAppTarget(url, "kg.bta.mobilebank2", "BAKAI");
        }
        if (matchesHost(host, "demirbank.kg")) {
            return new BankAppTarget(url, "kg.demirbank.mobileib.v3", "DEMIR");
        }
        // The redirect host counts only together with a case-insensitive contains test on the whole URL.
        if (matchesHost(host, "app.mbank.kg")
                || (matchesHost(host, "redirect.appmetrica.yandex.com") && StringsKt.contains(url, "mbank", true))) {
            return new BankAppTarget(url, "com.maanavan.mb_kyrgyzstan", "MBANK");
        }
        if (matchesHost(host, "megapay.kg")) {
            return new BankAppTarget(url, "", "MEGAPAY");
        }
        if (matchesHost(host, "optimabank.kg", "optima24.kg") || StringsKt.contains(fragment, "QR.Optima", true)
                || (matchesHost(host, "redirect.appmetrica.yandex.com") && StringsKt.contains(url, "optima", true))) {
            return new BankAppTarget(url, "kz.optimabank.optima24", "OPTIMA");
        }
        if (matchesHost(host, "kompanion.kg")
                || (matchesHost(host, "redirect.appmetrica.yandex.com") && StringsKt.contains(url, "kompanion", true))) {
            return new BankAppTarget(url, "com.kp.kompanion", "KOMPANION");
        }
        if (matchesHost(host, "soyfri.com", "fri.app") || StringsKt.contains(url, "soyfri", true)) {
            return new BankAppTarget(url, "com.soyfri.app", "FRI");
        }
        if (matchesHost(host, "app.o.kg", "obank.kg") || StringsKt.contains(url, "omoney", true)) {
            return new BankAppTarget(url, "", "OMONEY");
        }
        if (matchesHost(host, "bank.kicb.net")) {
            return new BankAppTarget(url, "", "KICB");
        }
        if (matchesHost(host, "kaspi.kz")) {
            return new BankAppTarget(url, "kz.kaspi.mobile", "KASPI");
        }
        if (matchesHost(host, "deuna.app") || StringsKt.contains(url, "deuna", true)) {
            return new BankAppTarget(url, "com.appdeuna.wallet", "DEUNA");
        }
        // No rule matched. handlePageStarted leaves the URL to the WebView, and PopupCloser treats
        // such a page as one to keep.
        return null;
    }

    // Хосты O!Dengi, где ссылки открываются через приложение O!
    public static final Set<String> kgHosts = SetsKt.setOf(new String[]{
            "o.kg",
            "www.o.kg",
            "api.dengi.o.kg",
            "dengi.o.kg",
            "ccp.o.kg"
    });
}
