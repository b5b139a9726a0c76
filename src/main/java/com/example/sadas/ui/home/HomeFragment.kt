/*
 * Builds the home screen from two ViewPagers kept in step: a background pager that shows only
 * title images or colours, and a content pager tied to a SmartTabLayout. Both pagers get four
 * pages when enableShortVideoModule is set and one page otherwise. initView builds the adapters
 * and positions the tabs. initListener adds a page listener that moves the background in
 * proportion to the content and restyles the tabs and icon. initObserver switches content pages on
 * bus events. A daily-share id that arrives before lazy loading is kept in dailyShareId, and
 * initData replays it.
 */
package com.example.sadas.ui.home

import android.content.res.ColorStateList
import android.graphics.Rect
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.entity.GuideInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.requestWeChatCustomerService
import com.example.sadas.ext.singleClick
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.ui.daily_share.DailyShareFragment
import com.example.sadas.ui.found.FoundFragment
import com.example.sadas.ui.have_fun.HaveFunFragment
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.recommend.RecommendFragment
import com.example.sadas.ui.short_video.ShortVideoMediaFragment
import com.example.sadas.ui.simple_image.SimpleImageFragment
import com.example.sadas.utils.Bus
import com.example.sadas.utils.SWITCH_TO_HOME_FOUND_TAB
import com.example.sadas.utils.SWITCH_TO_HOME_SHORT_VIDEO_TAB
import com.example.sadas.view.DisableScrollViewPager
import com.ogaclejapan.smarttablayout.SmartTabLayout

// 这里直接通过findViewByID的方式获取文件中的view
class HomeFragment : BaseVmFragment<HomeViewModel>() {

    companion object {
        fun newInstance() = HomeFragment()
    }

    /**
     * Holds a daily-share id waiting for lazy loading. An empty string means none is pending, and
     * anchorToDailyShare clears it once the id has been sent on.
     */
    private var dailyShareId = ""

    override fun layoutRes(): Int = R.layout.fragment_home

    override fun viewModelClass(): Class<HomeViewModel> = HomeViewModel::class.java

    override fun initView() {
        // 如果有视频模块，会有四个小tab；没有则只有一个tab
        // 然后DisableScrollViewPager同上
        // 用SmartTabLayout实现Tab与ViewPager的同步
        requireView().findViewById<SmartTabLayout>(R.id.stlTab).apply {
            // With four tabs, the strip starts after the customer-service icon. With one tab, it
            // starts at the parent edge.
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                if (enableShortVideoModule) {
                    startToEnd = R.id.ivCustomerService
                } else {
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                }
            }
        }
        // 标题背景页
        requireView().findViewById<DisableScrollViewPager>(R.id.vpTitleBg).adapter = BaseFragmentPagerAdapter(
            childFragmentManager, if (enableShortVideoModule) {
                // There is one background page for each content page, so both pagers have the same
                // page count and the scroll mapping lines up. Page 3 uses a plain colour instead
                // of the tab image.
                listOf(
                    SimpleImageFragment.newInstance(R.drawable.bg_tab),
                    SimpleImageFragment.newInstance(R.drawable.bg_tab),
                    SimpleImageFragment.newInstance(R.drawable.bg_tab),
                    SimpleImageFragment.newInstance(bgColorRes = R.color.bg_color_two)
                )
            } else {
                listOf(SimpleImageFragment.newInstance(R.drawable.bg_tab))
            }
        )
        // A limit of 4 keeps every background page attached, so the programmatic scroll never
        // reaches a page that has not been built.
        requireView().findViewById<DisableScrollViewPager>(R.id.vpTitleBg).offscreenPageLimit = 4

        requireView().findViewById<ViewPager>(R.id.vpHomeContent).adapter = BaseFragmentPagerAdapter(
            childFragmentManager,
            if (enableShortVideoModule) {
                listOf(
                    ShortVideoMediaFragment.newInstance(),
                    DailyShareFragment.newInstance(),
                    FoundFragment.newInstance(),
                    RecommendFragment.newInstance()
                )
            } else {
                listOf(HaveFunFragment.newInstance())
            },
            if (enableShortVideoModule) {
                listOf(
                    context.getStringCompat(R.string.short_video_text),
                    context.getStringCompat(R.string.daily_share_text),
                    context.getStringCompat(R.string.discover_text),
                    context.getStringCompat(R.string.recommend_text)
                )
            } else {
                listOf(context.getStringCompat(R.string.have_fun_text))
            }
        )
        requireView().findViewById<ViewPager>(R.id.vpHomeContent).offscreenPageLimit = 4
        requireView().findViewById<SmartTabLayout>(R.id.stlTab).setViewPager(requireView().findViewById<ViewPager>(R.id.vpHomeContent))
        // Posted so the icon has been laid out before its on-screen centre is read and passed to
        // MainActivity as guide entry 0.
        requireView().findViewById<SmartTabLayout>(R.id.stlTab).post {
            val rect = Rect()
            requireView().findViewById<ImageView>(R.id.ivCustomerService).getGlobalVisibleRect(rect)
            (context as? MainActivity)?.addGuideInfo(GuideInfo(0, rect.centerX(), rect.centerY()))
        }
    }

    override fun initData() {
        // 有待定位的每日分享时跳转过去
        if (dailyShareId.isNotEmpty()) {
            anchorToDailyShare(dailyShareId)
        }
    }

    override fun initListener() {
        // 点击联系微信客服
        requireView().findViewById<ImageView>(R.id.ivCustomerService).singleClick {
            SadaApplication.wxApi.requestWeChatCustomerService()
        }
        //viewPager内容变化监听
        val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
            // Maps the content scroll position onto the background's page width. For example,
            // content width 1080 with margin 0, position 1 and offset 540 gives 1620, and with a
            // background width of 540 that becomes 1620*540/1080 = 810. Integer division
            // truncates.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // 标题背景按比例跟随内容页滚动
                val vpHomeContent = requireView().findViewById<ViewPager>(R.id.vpHomeContent)
                val vpTitleBg = requireView().findViewById<DisableScrollViewPager>(R.id.vpTitleBg)
                val scrollX =
                    ((vpHomeContent.width + vpHomeContent.pageMargin) * position + positionOffsetPixels) * (vpTitleBg.width + vpTitleBg.pageMargin) / (vpHomeContent.width + vpHomeContent.pageMargin)
                // Skips scrollTo when the background is already at the target position, since this
                // callback fires on every scroll frame.
                if (vpTitleBg.scrollX != scrollX) {
                    vpTitleBg.scrollTo(scrollX, 0)
                }
            }

            override fun onPageSelected(position: Int) {
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf()
                )
                // Page 3 gets the white icon and its own selected-text, unselected-text and
                // indicator colours. Every other page uses the black icon palette. The Triple
                // unpacks into those three values.
                val (selectColor, normalColor, background) = if (position == 3) {
                    requireView().findViewById<ImageView>(R.id.ivCustomerService).setImageResource(R.drawable.ic_customer_service_white)
                    Triple(
                        context.getColorCompat(R.color.text_color_three),
                        context.getColorCompat(R.color.text_color_four),
                        context.getColorCompat(R.color.bg_color_three)
                    )
                } else {
                    requireView().findViewById<ImageView>(R.id.ivCustomerService).setImageResource(R.drawable.ic_customer_service_black)
                    Triple(
                        context.getColorCompat(R.color.text_color_five),
                        context.getColorCompat(R.color.text_color_sixteen),
                        context.getColorCompat(R.color.bg_color_seven)
                    )
                }
                // Selected tabs take the first colour and all other tabs fall back to the second,
                // because the empty state set matches anything.
                val colorfulStates = ColorStateList(states, intArrayOf(selectColor, normalColor))
                // Loops over the largest possible tab count. The null-safe calls let the loop pass
                // over tabs or text views that are not present.
                repeat(4) {
                    requireView().findViewById<SmartTabLayout>(R.id.stlTab).getTabAt(it)?.run {
                        findViewById<TextView>(R.id.tvTab)?.apply {
                            setTextColor(colorfulStates)
                            // The font size follows the tab's selected state: 16sp when selected,
                            // 13sp otherwise.
                            textSize = if (isSelected) 16f else 13f
                        }
                    }
                }
                requireView().findViewById<SmartTabLayout>(R.id.stlTab).setSelectedIndicatorColors(background)
            }
        }
        // The listener must be added before setCurrentItem so that the jump to page 3 runs the
        // styling in onPageSelected.
        requireView().findViewById<ViewPager>(R.id.vpHomeContent).addOnPageChangeListener(pageChangeListener)
        // Opens on page 3 without animation. With a single page, ViewPager clamps the index to 0,
        // which is already current, so no selection event fires.
        requireView().findViewById<ViewPager>(R.id.vpHomeContent).setCurrentItem(3, false)
        // That case would leave the tabs and icon unstyled, so the selection callback is called
        // here by hand.
        if (!enableShortVideoModule) {
            pageChangeListener.onPageSelected(0)
        }
    }

    override fun initObserver() {
        // The Boolean payload is ignored, and the event only switches to content page 2 with
        // animation.
        Bus.with<Boolean>(SWITCH_TO_HOME_FOUND_TAB).observe(this) {
            requireView().findViewById<ViewPager>(R.id.vpHomeContent).setCurrentItem(2)
        }
        // Switches to content page 0 with animation. The payload is unused.
        Bus.with<Boolean>(SWITCH_TO_HOME_SHORT_VIDEO_TAB).observe(this) {
            requireView().findViewById<ViewPager>(R.id.vpHomeContent).setCurrentItem(0)
        }
    }

    /**
     * Before lazy loading, the id is only stored, so initData can apply it later. After loading,
     * the pending id is cleared first so it is not replayed. The pager then jumps to page 1, and
     * the id goes to the adapter's item at that index if it is a DailyShareFragment.
     */
    fun anchorToDailyShare(dailyShareId: String) {
        if (!lazyLoaded) {
            this.dailyShareId = dailyShareId
        } else {
            this.dailyShareId = ""
            // 切到每日分享页，并交给该页定位到指定分享
            requireView().findViewById<ViewPager>(R.id.vpHomeContent).setCurrentItem(1, false)
            (requireView().findViewById<ViewPager>(R.id.vpHomeContent).adapter as? BaseFragmentPagerAdapter)?.getItem(1)?.run {
                if (this is DailyShareFragment) {
                    anchorToDailyShare(dailyShareId)
                }
            }
        }
    }
}
