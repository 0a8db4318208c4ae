/*
 * Robolectric tests of BrowserActivity, each reaching it through App.browser so the launcher runs
 * first. They call the activity's WebViewClient and WebChromeClient by hand through shadows, since
 * nothing renders a page. They fake handler apps with install, a camera through an image-capture
 * filter, and the media store through MediaScanner. Then they check toasts, started intents,
 * cookies, requested permissions and the values handed back to file-chooser callbacks.
 */
package com.vellador.cdwzhc

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** The device's media store: from Android 11 on, it turns the camera's file:// output into a content:// Uri. */
class MediaScanner : ContentProvider() {
    /**
     * The content Uri that call returns; the camera intent built by the activity is expected to
     * carry exactly this as its output.
     */
    companion object { val photo: Uri = Uri.parse("content://media/external/images/media/1") }
    /**
     * Answers every call, whatever the method or arg, with a bundle holding photo under
     * EXTRA_STREAM; it is the only member that returns data.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply { putParcelable(Intent.EXTRA_STREAM, photo) }
    /**
     * Returning true lets Robolectric register the provider under MediaStore.AUTHORITY.
     */
    override fun onCreate() = true
    /**
     * Queries, inserts, updates and deletes return null or zero rows.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    /**
     * Registers a fake app whose activity answers action with the DEFAULT and BROWSABLE
     * categories, so the activity finds a handler. For example, install("tel", ACTION_DIAL) adds
     * component app.tel/app.tel.Main.
     */
    private fun install(scheme: String?, action: String = Intent.ACTION_VIEW) {
        val app = ComponentName("app.$scheme", "app.$scheme.Main")
        val filter = IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            // A null scheme adds no data scheme, so the filter matches intents that carry no data,
            // as an image-capture intent does.
            scheme?.let { addDataScheme(it) }
        }
        // addActivityIfNotPresent lets a second install for the same scheme reuse the component;
        // the filter is added on each call.
        shadowOf(App.context.packageManager).apply { addActivityIfNotPresent(app); addIntentFilterForActivity(app, filter) }
    }

    @Test
    fun setsUpTheWebViewLoadsTheShopAndFollowsPageProgress() {
        val browser = App.browser()
        val webView = browser.webView!!
        val settings = webView.settings
        assertEquals("UTF-8", settings.defaultTextEncodingName)
        assertEquals(100, settings.textZoom)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertFalse(settings.supportZoom() || settings.builtInZoomControls || settings.displayZoomControls)
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.mixedContentMode)
        assertFalse(webView.isVerticalScrollBarEnabled || webView.isHorizontalScrollBarEnabled)
        // The first load is the same host constant that UpdateVersion uses, so the shop and the
        // update check share one address.
        assertEquals(UpdateVersion.HOST, shadowOf(webView).lastLoadedUrl)

        // Robolectric's WebView runs no engine, so the test calls the page callbacks itself in the
        // order a real load would.
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, UpdateVersion.HOST, null)
        assertEquals(View.VISIBLE, browser.progressbar!!.visibility)
        // Progress reaches the bar through the chrome client, while visibility follows the view
        // client's start and finish.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 60)
        assertEquals(60, browser.progressbar!!.progress)
        client.onPageFinished(webView, UpdateVersion.HOST)
        assertEquals(View.GONE, browser.progressbar!!.visibility)

        // Only cancel is overridden, so the flag shows whether the activity refused the
        // certificate error rather than proceeding.
        var cancelled = false
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, SslCertificate("m.shop.example", "?", Date(), Date()), UpdateVersion.HOST))
        assertTrue(cancelled)
    }

    @Test
    fun writesTheClientCookieWithOrWithoutSavedCookies() {
        App.browser()
        // With no saved cookies, only the client-id cookie is written for the shop's m. host.
        assertEquals("tdmall_cookie_appclientId=3", CookieManager.getInstance().getCookie("m.shop.example"))

        // Clears the WebView cookies, then seeds the SharedPreferences file that
        // PersistentCookieStore reads: host key shop.example with one Set-Cookie header, whose
        // domain attribute also matches m.shop.example.
        CookieManager.getInstance().removeAllCookies(null)
        App.context.getSharedPreferences("CookiePrefsFile", Context.MODE_PRIVATE).edit()
            .putStringSet("shop.example", setOf("sid=42; domain=shop.example; path=/")).commit()
        // A second activity in the same test reads the store during setup, so the saved cookie
        // joins the client-id cookie.
        App.browser()
        assertEquals("sid=42; tdmall_cookie_appclientId=3", CookieManager.getInstance().getCookie("m.shop.example"))
    }

    @Test
    fun handsPayLinksToTheirAppsOrSaysWhichIsMissing() {
        val browser = App.browser()
        val client = shadowOf(browser.webView).webViewClient
        // Each pay link maps to the toast expected while no app for its scheme is installed.
        val links = mapOf("alipays://platformapi/startapp?appId=20000067" to "未安装支付宝或版本过低",
            "weixin://wap/pay?prepayid%3Dwx42" to "未安装微信或版本过低")
        for ((url, missing) in links) {
            // With no handler, the method toasts and returns false, leaving the URL to the
            // WebView.
            assertFalse(client.shouldOverrideUrlLoading(browser.webView, url))
            assertEquals(missing, ShadowToast.getTextOfLatestToast())

            // Once a handler for the link's scheme exists, the result flips and the activity
            // starts an intent carrying the unchanged url.
            install(Uri.parse(url).scheme)
            assertTrue(client.shouldOverrideUrlLoading(browser.webView, url))
            assertEquals(url, App.nextStarted(browser)!!.dataString)
        }
    }

    @Test
    fun handsPhoneAndQqLinksOnAndLoadsTheRest() {
        val browser = App.browser()
        val client = shadowOf(browser.webView).webViewClient
        // The fake dialer is registered for ACTION_DIAL, not VIEW, so the tel: link resolves only
        // if the activity dials.
        install("tel", Intent.ACTION_DIAL)
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, "tel:4008001234"))
        assertEquals(Intent.ACTION_DIAL, App.nextStarted(browser)!!.action)

        val qq = "mqqwpa://im/chat?chat_type=wpa&uin=10001"
        // Unlike the pay links, the chat link is consumed even when no app can take it: a toast
        // and no started activity.
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, qq))
        assertEquals("未安装QQ或版本过低", ShadowToast.getTextOfLatestToast())
        assertNull(App.nextStarted(browser))
        install("mqqwpa")
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, qq))
        assertEquals(qq, App.nextStarted(browser)!!.dataString)

        // Plain http links are not overridden, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(browser.webView, "http://m.shop.example/goods.html"))
    }

    @Test
    fun backGoesBackOffHomeElseAsksForASecondPressWithinTwoSeconds() {
        val browser = App.browser()
        val webView = browser.webView!!
        // The shadow now reports history, so whether back navigates depends only on the last URL
        // passed to onPageStarted.
        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://m.shop.example/goods.html", null)
        browser.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // On the home page, back does not navigate even though history exists; it arms the exit
        // and shows a toast.
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://m.shop.example/home.html", null)
        browser.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        browser.exitTime -= 2001 // the activity reads the wall clock: two seconds pass
        // More than two seconds after the toast, the press counts as a first press again: a second
        // toast and no finish.
        browser.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(browser.isFinishing)
        // This press comes within two seconds of the last, so the activity finishes; goBack was
        // called only on the goods page.
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun oldFileChooserHandsBackThePickedImageOrNull() {
        val browser = App.browser()
        val picked = mutableListOf<Uri?>()
        // Two rounds: a picked content Uri with RESULT_OK, then RESULT_CANCELED with null data;
        // the callback must get the Uri, then null.
        for (result in listOf(Intent().setData(Uri.parse("content://media/1")), null)) {
            // The older chooser entry, which takes a single-Uri callback and an accept type.
            shadowOf(browser.webView).webChromeClient.openFileChooser(ValueCallback<Uri> { picked += it }, "image/*", "")
            val chooser = shadowOf(browser).nextStartedActivityForResult
            assertEquals(browser.FILECHOOSER_RESULTCODE, chooser.requestCode)
            // The started intent is a chooser wrapping the pick intent, whose MIME type comes from
            // the accept type.
            assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            // receiveResult delivers the result to onActivityResult under the request code the
            // activity used.
            shadowOf(browser).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        assertEquals(listOf(Uri.parse("content://media/1"), null), picked)
    }

    @Test
    fun newFileChooserOffersTheCameraAndHandsBackPhotoPickOrNull() {
        // A handler for ACTION_IMAGE_CAPTURE without a data scheme lets the activity find a camera
        // to offer.
        install(null, MediaStore.ACTION_IMAGE_CAPTURE)
        // With MediaScanner as the media store, the camera's output comes back as its photo
        // content Uri.
        Robolectric.setupContentProvider(MediaScanner::class.java, MediaStore.AUTHORITY)
        val browser = App.browser()
        // Parameters for opening one image, whose createIntent is a plain content picker.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val handedBack = mutableListOf<List<Uri>?>()
        // Four rounds: OK with no data, OK with an empty intent, OK with a picked Uri, then
        // cancel.
        val results = listOf(Activity.RESULT_OK to null, Activity.RESULT_OK to Intent(),
            Activity.RESULT_OK to Intent().setData(Uri.parse("content://media/2")), Activity.RESULT_CANCELED to null)
        for ((code, data) in results) {
            shadowOf(browser.webView).webChromeClient.onShowFileChooser(browser.webView, ValueCallback { handedBack += it?.toList() }, params)
            val chooser = shadowOf(browser).nextStartedActivityForResult
            assertEquals(browser.FILECHOOSER_RESULTCODE_FOR_ANDROID_5, chooser.requestCode)
            // The chooser must offer exactly one extra initial intent, the camera, with its output
            // already set.
            val camera = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
            assertEquals(MediaScanner.photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
            shadowOf(browser).receiveResult(chooser.intent, code, data)
        }
        // Traced per round: no data and an empty intent both hand back the photo as a file: Uri of
        // tmp.png on external storage, not the content Uri given to the camera. A picked Uri is
        // handed back as itself, and cancel as null.
        val photo = Uri.parse("file:" + File(Environment.getExternalStorageDirectory(), "tmp.png").absolutePath)
        assertEquals(listOf(listOf(photo), listOf(photo), listOf(Uri.parse("content://media/2")), null), handedBack)
    }

    @Test
    fun asksForStorageAndCameraOnlyWhenMissing() {
        // The first start finds neither permission granted and asks for both in one request.
        val request = shadowOf(App.browser()).lastRequestedPermission
        assertEquals(819, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), request.requestedPermissions)

        // With both granted, a newly started activity requests nothing.
        shadowOf(App.context as android.app.Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        assertNull(shadowOf(App.browser()).lastRequestedPermission)
    }
}
