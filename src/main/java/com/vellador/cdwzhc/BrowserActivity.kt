/*
 * Hosts a WebView that shows the shop site at UpdateVersion.HOST, seeded with cookies from the
 * app's persistent OkHttp cookie store, and hands some URL schemes to other apps. onCreate sets
 * things up in order: cookies, settings, the WebView clients, the first page load, then a version
 * check and a runtime permission request. Page file-upload requests open an intent-based image
 * picker; the pending callback stays in a field until onActivityResult delivers the result and
 * clears it. isHome, set as each page starts, and exitTime decide whether Back walks the web
 * history or needs a second press within two seconds to leave.
 */
package com.vellador.cdwzhc

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import com.zhy.http.okhttp.cookie.store.PersistentCookieStore

import java.io.File
import java.io.IOException
import java.net.URISyntaxException

import okhttp3.Cookie

@Suppress("DEPRECATION")
@SuppressLint("SetJavaScriptEnabled", "InlinedApi", "MissingSuperCall")
class BrowserActivity : AppCompatActivity() {
    /**
     * Callback from the legacy openFileChooser overloads, answered under FILECHOOSER_RESULTCODE
     * and then set back to null so it receives a single value.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    val FILECHOOSER_RESULTCODE = 1
    /**
     * Array-based callback from onShowFileChooser, answered under request code 2 and cleared the
     * same way.
     */
    var mUploadMessageForAndroid5: ValueCallback<Array<Uri>>? = null
    val FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2
    /**
     * Requested together at startup; the camera capture path writes its photo to external storage.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    /**
     * createImageFile sets this to the bare absolute path, which is then replaced with a "file:"
     * form so onActivityResult can parse it as a Uri.
     */
    private var mCameraPhotoPath: String? = null
    /**
     * Time of the last Back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    var exitTime: Long = 0
    /**
     * True while the current page URL contains "home.html"; then Back skips the WebView history.
     */
    var isHome: Boolean = false
    var progressbar: ProgressBar? = null

    var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browser)
        progressbar = findViewById<ProgressBar>(R.id.progressbar)
        webView = findViewById<WebView>(R.id.webview)
        // Cookies must be in the CookieManager before loadUrl so the first request sends them.
        setCookies()
        initWebSettings()
        interceptingURL()
        webView?.loadUrl(UpdateVersion.HOST)
        UpdateVersion(this).checkVersion()
        // Android M Permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // One missing permission is enough to request the whole array again.
            var needRequest = false
            for (permission in permissions) {
                if (!isGranted(permission)) {
                    needRequest = true
                    break
                }
            }

            if (needRequest) {
                ActivityCompat.requestPermissions(this, permissions,
                        819)
            } else {
                return
            }
        }
    }

    private fun isGranted(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun onBackPressed() {
        if (!isHome && findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            // Example: exitTime 0 and a press at 10000 gives 10000 > 2000, so the toast shows and
            // exitTime becomes 10000; a press at 11500 gives 1500, so the activity closes.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this@BrowserActivity, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun initWebSettings() {
        val webView = findViewById<WebView>(R.id.webview)
        val webSettings: WebSettings = webView.settings

        //设置编码
        webSettings.defaultTextEncodingName = "UTF-8"
        // Pins text scale at 100% so the system font size does not resize page text.
        webSettings.setTextZoom(100)
        // TEXT_AUTOSIZING needs KitKat, so older versions fall back to NORMAL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //设置自适应屏幕，两者合用
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        } else {
            webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        }
        // mixedContentMode exists only from Lollipop; this setting lets an https page load http
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }

        webSettings.useWideViewPort = false //将图片调整到适合webview的大小
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小

        //缩放操作
        webSettings.setBuiltInZoomControls(false) //支持缩放，默认为true。是下面那个的前提。
        webSettings.setSupportZoom(false) // 设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.displayZoomControls = false //隐藏原生的缩放控件

        webSettings.javaScriptEnabled = true // 支持js
        webSettings.savePassword = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT // 设置缓存模式

        //其他细节操作
        webSettings.domStorageEnabled = true

        // Hides both scrollbars and stops them from overlaying content.
        findViewById<WebView>(R.id.webview).isVerticalScrollBarEnabled = false
        findViewById<WebView>(R.id.webview).setVerticalScrollbarOverlay(false)
        findViewById<WebView>(R.id.webview).isHorizontalScrollBarEnabled = false
        findViewById<WebView>(R.id.webview).setHorizontalScrollbarOverlay(false)
    }

    /**
     * 拦截URL
     */
    private fun interceptingURL() {
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {

            // Returning true means the app handled the URL and the WebView will not load it; false
            // lets the WebView load it. The first three checks lowercase the URL, the last one
            // does not.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("跳转url", url)
                if (url.toLowerCase().contains("platformapi/startapp")) {
                    try {
                        // Parses the URL as an intent: URI; clearing component and selector leaves
                        // resolution to action and data, and BROWSABLE limits it to activities
                        // that accept browser links.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                            return true
                        } else {
                            // When nothing resolves, or parsing throws, control reaches return
                            // false and the WebView tries to load the URL itself.
                            Toast.makeText(this@BrowserActivity, "未安装支付宝或版本过低", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                    }

                } else if (url.toLowerCase().contains("weixin://wap/pay")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(packageManager) != null) {

                            startActivity(intent)
                            return true
                        } else {
                            Toast.makeText(this@BrowserActivity, "未安装微信或版本过低", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                    }

                } else if (url.toLowerCase().startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer with the number filled in but places no call;
                    // true is returned even when no dialer exists, so the WebView never loads tel:
                    // URLs.
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_DIAL, uri)
                    if (intent.resolveActivity(packageManager) != null) startActivity(intent)
                    return true
                } else if (url.contains("wpa.qq.com") && url.contains("uin") || url.contains("mqqwpa") && url.contains("uin")) {

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    if (intent.resolveActivity(packageManager) != null) // 可以接收
                        startActivity(intent)
                    else {
                        Toast.makeText(this@BrowserActivity, "未安装QQ或版本过低", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Runs for each main-frame load, so isHome follows the latest page.
                isHome = url.toLowerCase().contains("home.html")

                progressbar?.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressbar?.visibility = View.GONE
                super.onPageFinished(view, url)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Every SSL error fails the load, whatever its type.
                handler.cancel()// 拒绝无效证书
            }

        }
        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {


            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // newProgress runs from 0 to 100 and drives the bar, which onPageStarted shows and
                // onPageFinished hides.
                progressbar?.progress = newProgress

                super.onProgressChanged(view, newProgress)
            }

            // File chooser callbacks used by older WebView versions
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                openFileChooserImpl(uploadMsg)
            }

            // acceptType and capture are ignored; these paths always offer images only.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                openFileChooserImpl(uploadMsg)
            }

            @Suppress("VIRTUAL_MEMBER_HIDDEN") // older WebViews call this hidden method, which the public SDK lacks
            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                openFileChooserImpl(uploadMsg)
            }

            // Returning true tells the WebView a value will be sent to filePathCallback later;
            // fileChooserParams is ignored.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                openFileChooserImplForAndroid5(filePathCallback)
                return true
            }

        }


    }

    /**
     * This legacy path offers gallery content only, with no camera option.
     */
    private fun openFileChooserImpl(uploadMsg: ValueCallback<Uri>) {
        mUploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
    }

    /**
     * Builds a chooser with an image content picker, plus a camera capture entry when a camera app
     * resolves and a target file could be prepared.
     */
    private fun openFileChooserImplForAndroid5(uploadMsg: ValueCallback<Array<Uri>>) {
        mUploadMessageForAndroid5 = uploadMsg
        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent?.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                // mCameraPhotoPath is read after createImageFile has set it, so this extra holds
                // the bare path.
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath)
            } catch (ex: Exception) {
            }

            if (photoFile != null) {
                // Example: /storage/emulated/0/tmp.png becomes file:/storage/emulated/0/tmp.png,
                // which Uri.parse turns into a file Uri.
                mCameraPhotoPath = "file:" + photoFile.absolutePath
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                println(mCameraPhotoPath)
            } else {
                // Dropping the intent removes the camera entry, leaving only the content picker.
                takePictureIntent = null
            }
        }

        // Stays empty without a camera intent, so EXTRA_INITIAL_INTENTS adds nothing.
        var contentIntent = arrayOf<Intent>()
        if (takePictureIntent != null) {
            contentIntent = arrayOf(takePictureIntent)
            println(takePictureIntent)
        }
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, contentIntent)
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5)
    }

    private fun createImageFile(): File {
        // Uses one fixed file name, so each capture overwrites the last; a failed createNewFile is
        // only logged and the File is still returned.
        val file = File(Environment.getExternalStorageDirectory().toString() + "/", "tmp.png")
        mCameraPhotoPath = file.absolutePath
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return file
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // The request code chooses which pending callback gets the result; an unmatched code is
        // ignored.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return
            }

            var result: Uri? = null
            // A cancelled or empty result passes null, telling the page nothing was chosen.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.data
            }
            this.mUploadMessage!!.onReceiveValue(result)
            mUploadMessage = null
        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessageForAndroid5) {
                return
            }

            // Any non-OK result, including cancel, answers null.
            if (resultCode != Activity.RESULT_OK) {
                mUploadMessageForAndroid5!!.onReceiveValue(null)
                mUploadMessageForAndroid5 = null
            } else {
                // Camera apps that write to EXTRA_OUTPUT usually return no data, so a missing
                // intent or data with a stored path is treated as a capture.
                if ((null == intent || null == intent.data) && mCameraPhotoPath != null) {
                    val result = arrayOf(Uri.parse(mCameraPhotoPath))
                    mUploadMessageForAndroid5!!.onReceiveValue(result)
                } else {
                    var result: Uri? = null
                    if (intent != null) result = intent.data
                    if (result != null) {
                        mUploadMessageForAndroid5!!.onReceiveValue(arrayOf(result))
                    } else {
                        mUploadMessageForAndroid5!!.onReceiveValue(null)
                    }
                }
            }
            // Cleared on every path so a later request starts fresh.
            this.mUploadMessageForAndroid5 = null
        }
    }

    private fun setCookies() {
        // The sync manager must exist before sync() can be called on pre-Lollipop versions.
        CookieSyncManager.createInstance(applicationContext)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        val cs = PersistentCookieStore(applicationContext)
        // Loads cookies saved by the app's HTTP layer so WebView pages share its session.
        val cookies = cs.cookies

        // 追加客户端标识 cookie，与已保存的 cookie 一起写入 WebView
        val clientIdCookie = if (cookies.size <= 0)
            Cookie.Builder().domain("m.shop.example").name("tdmall_cookie_appclientId").value("3").build()
        else
            Cookie.Builder().domain(cookies[0].domain()).name("tdmall_cookie_appclientId").value("3").build()
        cookies.add(clientIdCookie)

        for (cookie in cookies) {
            // Each cookie is set against the same fixed URL as "name=value; domain=...; path=...",
            // whatever its own domain.
            cookieManager.setCookie("m.shop.example", cookie.name() + "=" + cookie.value() + "; domain=" + cookie.domain() + "; path=" + cookie.path())
            // Persists after each cookie rather than once at the end: sync() before Lollipop,
            // flush() after.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync()
            } else {
                CookieManager.getInstance().flush()
            }
        }
    }


}
