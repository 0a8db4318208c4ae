/*
 * Robolectric tests of the update check that runs once the shop page opens. UpdateServer listens
 * on a loopback port that is set as the JVM's HTTP proxy, so the app's requests to its fixed host
 * reach it. The dialogs that follow are found through ShadowDialog and read by view id. The server
 * and proxy properties are cleared after every test.
 */
package com.vellador.cdwzhc

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import updateserver.UpdateServer
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UpdateVersionTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Created on first use in the rule's temporary folder: 600,000 bytes from a seeded Random, so
     * the content repeats each run and the saved copy can be compared byte for byte.
     */
    private val apk by lazy { folder.newFile("shop.apk").apply { writeBytes(Random(14).nextBytes(600_000)) } }
    private var server: HttpServer? = null

    /** Starts the stand-in update server as the app's HTTP proxy, then the app up to its shop page. */
    private fun browserWithServer(version: String): BrowserActivity {
        // Port 0 makes the system choose a free port, which is read back for the proxy setting.
        server = UpdateServer.start(apk, version, "v$version 新版本", 0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server!!.address.port.toString())
        return App.browser()
    }

    @After
    fun stopServer() {
        server?.stop(0)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Waits for the latest dialog that is still showing, then asserts its title; a dismissed offer
     * does not count.
     */
    private fun latestDialog(title: String) = App.await { (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing } }
        ?.also { assertEquals(title, it.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text) }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun newerVersionOffersTheUpdateAndCancelClosesIt() {
        browserWithServer("15")
        val offer = latestDialog("版本更新")!!
        assertEquals("v15 新版本", text(offer, R.id.tv_update))
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(offer.isShowing)
    }

    @Test
    fun sameVersionOffersNothing() {
        browserWithServer("14")
        // An offered version equal to the app's gives no dialog within two seconds.
        assertNull(App.await(2) { ShadowDialog.getLatestDialog() })
    }

    @Test
    fun updateDownloadsTheApkAndOffersToInstallIt() {
        val browser = browserWithServer("15")
        latestDialog("版本更新")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val download = latestDialog("下载")!!
        App.await { download.takeIf { text(it, R.id.tv_tip) == "下载完成" } }

        // 600,000 / 1,048,576 ≈ 0.572, shown as 0.57m.
        assertEquals("总大小：0.57m", text(download, R.id.tv_size))
        assertEquals("100%", text(download, R.id.tv_progress))
        assertEquals(100, download.findViewById<ProgressBar>(R.id.pb_progress)!!.progress)
        // The saved file is named after the offered title.
        val saved = File(Environment.getExternalStorageDirectory(), "download/v15 新版本.apk")
        assertArrayEquals(apk.readBytes(), saved.readBytes())

        download.findViewById<TextView>(R.id.tv_button)!!.apply { assertEquals("立即安装", text) }.performClick()
        val install = App.nextStarted(browser)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(saved.path, install.data!!.path)
        // Dismissing the finished dialog without installing gives its own toast.
        download.dismiss()
        ShadowLooper.idleMainLooper()
        assertEquals("取消安装", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedRequestIsShownAndCancelStopsTheDownload() {
        browserWithServer("15")
        val offer = latestDialog("版本更新")!!
        // Stopping the server before accepting makes the download request fail.
        server!!.stop(0)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val download = latestDialog("下载")!!
        App.await(3) { download.takeIf { text(it, R.id.tv_tip) == "请求失败" } }
        App.await(1) { null } // the progress poll keeps running: it must not turn the failure into 下载完成
        assertEquals("请求失败", text(download, R.id.tv_tip))
        assertEquals("取消", text(download, R.id.tv_button))

        // After the failure, the button still cancels: it closes the dialog and toasts.
        download.findViewById<TextView>(R.id.tv_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(download.isShowing)
        assertEquals("取消下载", ShadowToast.getTextOfLatestToast())
    }
}
