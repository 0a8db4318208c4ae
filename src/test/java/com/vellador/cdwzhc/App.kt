package com.vellador.cdwzhc

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlinx.android.synthetic.main.activity_launcher.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Starts the app as Android does: the manifest's launcher intent, then the activities that it starts. */
object App {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun launch(): LauncherActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<LauncherActivity>
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    /** The shop that the launcher opens: after the splash, or from the guide's last page. */
    fun browser(launcher: LauncherActivity = launch()): BrowserActivity {
        val shop = if (launcher.viewPager.adapter == null) await { nextStarted(launcher) } else {
            launcher.viewPager.currentItem = 2
            launcher.imgEnter.performClick()
            nextStarted(launcher)
        }
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, shop).setup().get()
        return browser.also { shadowOf(it).clearNextStartedActivities() }
    }

    /** Waits up to [seconds] for [result], while other threads post to the main looper and its clock moves on. */
    fun <T> await(seconds: Int = 5, result: () -> T?): T? {
        repeat(seconds * 20) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            result()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
