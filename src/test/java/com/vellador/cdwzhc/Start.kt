/*
 * Prints each step as it happens instead of asserting, and stops early with a message when no
 * offer dialog appears within five seconds. If an offer appears, it accepts the update and reports
 * the download's size, end tip and saved file.
 */
package com.vellador.cdwzhc

import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Not a test: starts the app with Robolectric as its host, the way Android does, and plays its user (README: Start).
 * -Dversion_code=14 stands for the version_code that an earlier run stored.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Without the property, AppPref has no version_code and the launcher shows the guide.
        System.getProperty("version_code")?.let {
            App.context.getSharedPreferences("AppPref", Context.MODE_PRIVATE).edit().putInt("version_code", it.toInt()).commit()
        }
        val launcher = App.launch()
        // A null adapter means the splash path was taken.
        val guide = launcher.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager).adapter
        println(if (guide == null) "LauncherActivity: splash" else "LauncherActivity: guide of ${guide.count} pages, enter on the last")
        val browser = App.browser(launcher)
        println("BrowserActivity: loads ${shadowOf(browser.webView).lastLoadedUrl}")

        val offer = App.await { ShadowDialog.getLatestDialog() as AlertDialog? } ?: return println("No update offered")
        val title = offer.findViewById<TextView>(R.id.tv_update)!!.text
        println("版本更新: $title; 更新")
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download dialog is the first one shown after the offer.
        val download = App.await { ShadowDialog.getLatestDialog().takeIf { it != offer } }!!
        // Allows up to 60 seconds for tv_tip to become non-empty, which marks the end of the
        // download, whether it finished or failed.
        val tip = App.await(60) { download.findViewById<TextView>(R.id.tv_tip)!!.text.takeIf { it.isNotEmpty() } }
        val size = download.findViewById<TextView>(R.id.tv_size)!!.text
        // The file is named after the offered title, under download on external storage.
        val apk = File(Environment.getExternalStorageDirectory(), "download/$title.apk")
        println("下载: $size $tip, ${apk.length()} bytes in $apk")
    }
}
