/*
 * Robolectric tests of how WebViewActivity routes navigations. shouldOverrideUrlLoading hands bank
 * store links, non-web schemes and file links to other apps or to DownloadManager, and returns
 * false for plain pages. urlRouter.resolveTarget maps a URL to a BankAppTarget through ordered
 * host and store-id rules, and openExternalApp falls back step by step when apps are missing.
 * returnedFromPayment lets one link through to the WebView, and intent URLs caught in
 * shouldInterceptRequest are launched on the main thread.
 */
package com.ixvavel.pin.up.templates.screens

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.web.BankAppTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkRoutingTest {
    private lateinit var activity: WebViewActivity

    @Before
    fun setUp() {
        activity = launchWeb().get()
    }

    /** A link the page navigates to, through the clients the activity's Configurator installed. */
    private fun route(url: String) =
        activity.webView.webViewClient.shouldOverrideUrlLoading(activity.webView, request(url))

    @Test
    fun bankStoreLinkIsHandedToTheBankApp() {
        val link = "https://play.google.com/store/apps/details?id=kz.kaspi.mobile"

        // True means the WebView does not load the link itself.
        assertTrue(route(link))

        val intent = nextStarted()!!
        // The started intent targets the package named by the id query parameter and keeps the
        // store URL as its data.
        assertEquals("kz.kaspi.mobile", intent.`package`)
        assertEquals(link, intent.dataString)
    }

    @Test
    fun resolveTargetRules() {
        val router = activity.urlRouter
        val store = "https://play.google.com/store/apps/details?id="

        // store-page ids, a QR fragment moved onto the bank's web address
        assertEquals(BankAppTarget(store + "com.appdeuna.wallet", "com.appdeuna.wallet", "DEUNA"), router.resolveTarget(store + "com.appdeuna.wallet"))
        // BankAppTarget takes the deep link, package and tag in that order, as the equality check
        // above shows; some store ids map to a target with an empty package.
        assertEquals("", router.resolveTarget(store + "com.kp.megapay.kg")!!.packageName)
        // With a fragment, the deep link becomes the bank's web address plus the same fragment;
        // without one it stays the store URL.
        assertEquals("https://www.kompanion.kg/#000201ab", router.resolveTarget(store + "com.kp.kompanion#000201ab")!!.deepLink)
        assertEquals(store + "com.kp.kompanion", router.resolveTarget(store + "com.kp.kompanion")!!.deepLink)
        // AppMetrica QR goes to the O! wallet's web address without a package
        assertEquals(
            BankAppTarget("https://api.dengi.o.kg/#00020101", "", "OMONEY"),
            router.resolveTarget("https://redirect.appmetrica.yandex.com/serve/1#00020101")
        )
        // kgHosts: exact hosts, QR fragment or /l/myo path only
        assertEquals("OMONEY", router.resolveTarget("https://dengi.o.kg/l/myo?x=1")!!.tag)
        // A host from that set with neither a QR fragment nor the matching path gives null.
        assertNull(router.resolveTarget("https://dengi.o.kg/news"))
        // host rules take subdomains but not look-alike hosts
        assertEquals("KASPI", router.resolveTarget("https://m.kaspi.kz/pay")!!.tag)
        // Hosts match exactly or as a subdomain, so a host that merely ends with the same letters
        // gives null.
        assertNull(router.resolveTarget("https://notkaspi.kz/pay"))
        // the first matching rule wins
        assertEquals("BAKAI", router.resolveTarget("https://bakai.app/pay?ref=deuna")!!.tag)
        assertNull(router.resolveTarget("https://example.com/"))
    }

    @Test
    fun openExternalAppStepsDownItsFallbacks() {
        // checkActivities(true) makes a start fail when no installed activity resolves the intent,
        // so each fallback below works only once its activity exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // An https browser is installed so store pages can open. Each later step installs one more
        // activity, which shows which candidate outranks the earlier ones.
        installActivity(ComponentName("com.browser", "com.browser.Main"), viewFilter("https"))
        val bank = "kg.demirbank.mobileib.v3"
        val target = BankAppTarget("bankapp://pay?sum=1", bank, "DEMIR")

        // nobody opens the link and the bank app is missing: its store page in the browser
        activity.urlRouter.openExternalApp(null, target, false)
        assertEquals("https://play.google.com/store/apps/details?id=$bank", nextStarted()!!.dataString)

        // the bank app is installed but takes no links: its launch intent
        installActivity(ComponentName(bank, "$bank.Main"), IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        activity.urlRouter.openExternalApp(null, target, false)
        assertEquals(ComponentName(bank, "$bank.Main"), nextStarted()!!.component)

        // another app takes the link: the open intent without a package
        installActivity(ComponentName("com.other", "com.other.Pay"), viewFilter("bankapp"))
        activity.urlRouter.openExternalApp(null, target, false)
        nextStarted()!!.let {
            // A link handler in another app outranks the bank's launcher, and the intent carries
            // no package, so any handler can take it.
            assertNull(it.`package`)
            assertEquals("bankapp://pay?sum=1", it.dataString)
        }

        // the bank app takes the link: the package intent
        installActivity(ComponentName(bank, "$bank.Pay"), viewFilter("bankapp"))
        activity.urlRouter.openExternalApp(null, target, false)
        // Once the bank app itself handles the link, the intent is pinned to its package, the top
        // choice.
        assertEquals(bank, nextStarted()!!.`package`)
    }

    @Test
    fun schemesOutsideTheWebLeaveTheWebView() {
        // Each non-web scheme is consumed (true) and becomes an external intent.
        assertTrue(route("mailto:help@example.com"))
        assertEquals(Intent.ACTION_SENDTO, nextStarted()!!.action)
        assertTrue(route("tel:+996555000000"))
        assertEquals(Intent.ACTION_DIAL, nextStarted()!!.action)
        assertTrue(route("market://details?id=com.example"))
        assertEquals("market://details?id=com.example", nextStarted()!!.dataString)
        // com.nobank is not installed, so the decoded browser_fallback_url is opened instead.
        assertTrue(route("intent://pay#Intent;package=com.nobank;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end"))
        assertEquals("https://example.com/fallback", nextStarted()!!.dataString)
        assertTrue(route("somebank://pay?id=1"))
        assertEquals("somebank://pay?id=1", nextStarted()!!.dataString)
        // The tg link is rewritten to a web link, its domain becoming the path and start kept as a
        // query parameter.
        assertTrue(route("tg://resolve?domain=support&start=42"))
        assertEquals("https://t.me/support?start=42", nextStarted()!!.dataString)

        // A plain https page is left to the WebView and starts nothing.
        assertFalse(route("https://example.com/page"))
        assertNull(nextStarted())
    }

    @Test
    fun linksForAppsThatAreMissingNeitherCrashNorStayInTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        installActivity(ComponentName("com.browser", "com.browser.Main"), viewFilter("https"))

        // no dialer, as on a tablet
        assertTrue(route("tel:+996555000000"))
        // The tel link is still consumed, but nothing starts and nothing throws.
        assertNull(nextStarted())
        // a standard intent link whose app is not installed: its fallback page in the browser
        assertTrue(route("intent://pay/1#Intent;scheme=nobank;package=com.nobank;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffallback;end"))
        // The scheme=nobank link's package is missing, so its fallback page opens in the installed
        // browser.
        assertEquals("https://example.com/fallback", nextStarted()!!.dataString)
    }

    @Test
    fun fileLinksGoToDownloadManager() {
        // A .pdf path counts as a file link: it is consumed and enqueued as download 0.
        assertTrue(route("https://example.com/docs/receipt.pdf"))

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals("https://example.com/docs/receipt.pdf", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun afterPaymentReturnTheNextLinkIsLeftToTheWebViewOnce() {
        val bankLink = "https://play.google.com/store/apps/details?id=kz.kaspi.mobile"
        // The flag is set directly. The first route returns false and the second, with the same
        // link, is intercepted again, so the flag lasts for one link.
        activity.returnedFromPayment = true

        assertFalse(route(bankLink))
        assertTrue(route(bankLink))
    }

    @Test
    fun interceptedIntentUrlIsLaunchedFromTheMainThread() {
        installActivity(
            ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.Scan"),
            viewFilter("zxing")
        )
        val url = "intent://scan/#Intent;scheme=zxing;package=com.google.zxing.client.android;end"

        // shouldInterceptRequest answers with a text/plain response and leaves the launch for the
        // main looper, which the idle call runs.
        val response = activity.webView.webViewClient.shouldInterceptRequest(activity.webView, request(url))
        assertEquals("text/plain", response!!.mimeType)
        shadowOf(Looper.getMainLooper()).idle()

        // The started URL is built from the intent link's scheme and the part before #Intent.
        assertEquals("zxing://scan/", nextStarted()!!.dataString)
    }
}
