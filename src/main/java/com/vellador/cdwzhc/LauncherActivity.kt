/*
 * Runs the app's launch screen. When the stored version code is below 14, it shows a three-page
 * swipeable guide; otherwise it fades in a splash image and opens BrowserActivity two seconds
 * later. The guide's enter image fades in as the user swipes from the second page to the third,
 * and a tap opens BrowserActivity only when the last page is selected. The splash timer is kept in
 * a field so onDestroy can cancel it.
 */
package com.vellador.cdwzhc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_launcher.*

class LauncherActivity : AppCompatActivity() {
    var curPos = 0
    var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        val pref = getSharedPreferences("AppPref", Context.MODE_PRIVATE)
        // The default of 0 covers a fresh install, so the guide is shown.
        val currentCode = pref.getInt("version_code", 0)
        if (currentCode < 14) {
            //首次安装或升级后显示引导页
            initDatas()
            // The code is saved as soon as the guide is built, not when the user finishes it, so
            // leaving the guide early still skips it on the next launch.
            pref.edit().putInt("version_code", 14).apply()
        } else {
            val animation = AlphaAnimation(0f, 1f)
            animation.duration = 1000
            imgLauncher.visibility = View.VISIBLE
            imgLauncher.startAnimation(animation)
            timer = Timer()
            // The 2000 ms delay leaves one second after the 1000 ms fade ends.
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    startActivity(Intent(this@LauncherActivity, BrowserActivity::class.java))
                    finish()
                }
            }, 2000)
        }
    }

    override fun onDestroy() {
        // Cancelling stops the pending task from opening the browser if the user leaves within the
        // two seconds.
        timer?.cancel()
        super.onDestroy()
    }

    private fun initDatas() {
        val mDatas = ArrayList<ImageView>(4)

        val imgFirst = LayoutInflater.from(this).inflate(R.layout.view_image, null) as ImageView
        imgFirst.setImageResource(R.mipmap.launch01)
        val imgSecond = LayoutInflater.from(this).inflate(R.layout.view_image, null) as ImageView
        imgSecond.setImageResource(R.mipmap.launch02)
        val imgThird = LayoutInflater.from(this).inflate(R.layout.view_image, null) as ImageView
        imgThird.setImageResource(R.mipmap.launch03)

        mDatas.add(imgFirst)
        mDatas.add(imgSecond)
        mDatas.add(imgThird)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // While the user drags between pages 1 and 2, positionOffset runs from 0 to 1, so
                // halfway gives alpha 0.5. Once the view settles on page 2, alpha is left at its
                // last value.
                if (position == 1) {
                    imgEnter.alpha = positionOffset
                } else if (position < 1) {
                    imgEnter.alpha = 0f
                }
            }

            override fun onPageSelected(position: Int) {
                curPos = position
            }
        })

        viewPager.adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                return mDatas.size
            }

            override fun instantiateItem(container: ViewGroup?, position: Int): Any {
                // A view can have only one parent, so any previous container is cleared before the
                // view is re-added.
                val p = mDatas[position].parent
                if (p != null)
                    (p as ViewGroup).removeAllViews()
                container?.addView(mDatas[position])
                return mDatas[position]
            }

            override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
                container?.removeView(mDatas[position])
            }
        }

        indicator.setViewPager(viewPager)

        imgEnter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // At alpha 0 the image still receives taps, so taps are ignored unless page 2, the
                // last index, is selected.
                if (curPos != mDatas.size - 1) {
                    return
                }
                startActivity(Intent(this@LauncherActivity, BrowserActivity::class.java))
                finish()
            }
        })

        val animation = AlphaAnimation(0f, 1f)
        animation.duration = 1000
        viewPager.startAnimation(animation)
    }
}
