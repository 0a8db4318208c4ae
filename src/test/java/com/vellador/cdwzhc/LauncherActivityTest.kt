/*
 * Robolectric tests of LauncherActivity's two paths, chosen by version_code in AppPref. A missing
 * value shows the three-page guide and stores 14. A stored 14 shows the splash and opens the shop
 * by itself after a delay.
 */
package com.vellador.cdwzhc

import android.content.Context
import android.view.View
import android.widget.ImageView
import kotlinx.android.synthetic.main.activity_launcher.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * Fetched again on each use, so values the activity wrote are read back.
     */
    private val pref get() = App.context.getSharedPreferences("AppPref", Context.MODE_PRIVATE)

    @Test
    fun firstLaunchShowsTheThreePageGuideAndStoresTheVersion() {
        val launcher = App.launch()

        // instantiateItem builds each page so that its drawable's resource id can be compared in
        // order.
        val pages = (0 until launcher.viewPager.adapter!!.count).map {
            val page = launcher.viewPager.adapter!!.instantiateItem(launcher.viewPager, it) as ImageView
            shadowOf(page.drawable).createdFromResId
        }
        assertEquals(listOf(R.mipmap.launch01, R.mipmap.launch02, R.mipmap.launch03), pages)
        assertEquals(3, launcher.indicator.childCount)
        assertEquals(1000, shadowOf(launcher.viewPager).animations.single().duration)
        assertEquals(View.GONE, launcher.imgLauncher.visibility)
        assertEquals(14, pref.getInt("version_code", 0))
    }

    @Test
    fun enterFadesInTowardsTheLastPageAndOpensTheShopOnlyThere() {
        val launcher = App.launch()
        val pager = launcher.viewPager

        // Enter does nothing before the last page: no intent, no finish.
        launcher.imgEnter.performClick()
        assertNull(App.nextStarted(launcher))
        assertFalse(launcher.isFinishing)

        pager.setCurrentItem(1, false)
        pager.beginFakeDrag()
        // Half a page left from page 1 heads toward the last page, and enter's alpha follows the
        // offset: 0.5 here.
        pager.fakeDragBy(-pager.width / 2f)
        assertEquals(0.5f, launcher.imgEnter.alpha, 0.01f)
        // A further full width right lands halfway between pages 0 and 1, where enter stays at
        // alpha 0.
        pager.fakeDragBy(pager.width.toFloat())
        assertEquals(0f, launcher.imgEnter.alpha, 0f)
        pager.endFakeDrag()

        pager.currentItem = 2
        launcher.imgEnter.performClick()
        assertEquals(BrowserActivity::class.java.name, App.nextStarted(launcher)!!.component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun laterLaunchesShowTheSplashThenTheShopAfterTwoSeconds() {
        // Storing the version that first launch writes makes the launcher skip the guide.
        pref.edit().putInt("version_code", 14).apply()
        val launcher = App.launch()

        assertEquals(View.VISIBLE, launcher.imgLauncher.visibility)
        assertEquals(1000, shadowOf(launcher.imgLauncher).animations.single().duration)
        assertNull(launcher.viewPager.adapter)
        assertNull(App.nextStarted(launcher))

        // The timer's thread starts the shop, then finishes: wait for the later of the two.
        assertEquals(true, App.await { launcher.isFinishing.takeIf { it } })
        assertEquals(BrowserActivity::class.java.name, App.nextStarted(launcher)!!.component!!.className)
    }
}
