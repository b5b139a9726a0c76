/*
 * Runs the app's main screen: a five-slot bottom tab bar drives a non-swipe pager, and the
 * enableShortVideoModule flag decides what slots 1 and 3 hold. On creation it builds the tabs and
 * pages, selects the tab passed in the intent, queues start-up dialogs and makes the spinning
 * cover animator. Observers on the Bus, the view model and PlayManager keep the mini player's
 * cover, progress ring and play icon in step with playback. Guide overlays are queued through
 * addGuideInfo and shown one at a time, each marked as seen in shared preferences.
 */
package com.example.sadas.ui.main

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.sadas.R
import com.example.sadas.base.BaseFragmentPagerAdapter
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.dialog.ChooseUserInfoDialogFragment
import com.example.sadas.dialog.OpenNotificationNoticeDialogFragment
import com.example.sadas.dialog.PrivacyPolicyAgreeDialogFragment
import com.example.sadas.dialog.UpdateDialogFragment
import com.example.sadas.display_order.DisplayOrderOperator
import com.example.sadas.entity.GuideInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.makeInfiniteRotateAnimator
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.ui.discover.DiscoverFragment
import com.example.sadas.ui.home.HomeFragment
import com.example.sadas.ui.listen.ListenFragment
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.short_video.ShortVideoListFragment
import com.example.sadas.ui.user.UserFragment
import com.example.sadas.ui.vip.VipFragment
import com.example.sadas.utils.Bus
import com.example.sadas.utils.GET_FIRST_RECOMMEND_MEDIA_ID
import com.example.sadas.utils.GUIDE_DISPLAY_PREFIX_KEY
import com.example.sadas.utils.SWITCH_TO_VIP_TAB
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.CircleProgressView
import com.example.sadas.view.DisableScrollViewPager
import com.example.sadas.view.SadaTextView

class MainActivity : BaseVmActivity<MainViewModel>() {
    companion object {
        /**
         * Intent extra holding the tab index that initView reads to pick the starting page.
         */
        private const val SELECT_TAB_INDEX_KEY = "select_tab_index_key"

        /**
         * A null context does nothing. The index uses the pager order set in initView, 0 user to 4
         * home.
         */
        fun startActivity(context: Context?, selectTabIndex: Int) {
            context?.let {
                it.startActivity(
                    Intent(it, MainActivity::class.java).apply {
                        putExtra(SELECT_TAB_INDEX_KEY, selectTabIndex)
                    }
                )
            }
        }
    }

    /**
     * Made in initView, started and paused by the playState observer, and cancelled in onDestroy.
     */
    private var playingRotateAnim: Animator? = null

    /**
     * FIFO queue of guides not yet seen. addGuideInfo appends to it and displayNextGuide takes
     * from the front.
     */
    private val waitDisplayGuideList = arrayListOf<GuideInfo>()

    override fun initView() {
        // The flag swaps the content of slots 1 and 3. With it on, slot 1 is Discover and slot 3
        // is short video. With it off, slot 1 is VIP and slot 3 is Discover. These icons and
        // labels must stay in the same order as the page list below.
        if (enableShortVideoModule) {
            findViewById<ImageView>(R.id.ivDiscoverTab).setImageResource(R.drawable.selector_ic_discover)
            findViewById<SadaTextView>(R.id.tvDiscoverTabText).text = getStringCompat(R.string.continue_play_media_text)
            findViewById<ImageView>(R.id.ivShortVideoTab).setImageResource(R.drawable.selector_ic_short_video)
            findViewById<SadaTextView>(R.id.ShortVideoTabText).text = getStringCompat(R.string.short_video_text)
        } else {
            findViewById<ImageView>(R.id.ivDiscoverTab).setImageResource(R.drawable.selector_ic_vip)
            findViewById<SadaTextView>(R.id.tvDiscoverTabText).text = "VIP"
            findViewById<ImageView>(R.id.ivShortVideoTab).setImageResource(R.drawable.selector_ic_discover)
            findViewById<SadaTextView>(R.id.ShortVideoTabText).text = getStringCompat(R.string.continue_play_media_text)
        }

        // Page order sets the indices used by updateSelectTabUI, the click listeners and
        // anchorToDailyShareId: 0 user, 1 discover or VIP, 2 listen, 3 short video or discover, 4
        // home.
        findViewById<DisableScrollViewPager>(R.id.vpMainContent).adapter =
            BaseFragmentPagerAdapter(supportFragmentManager, listOf<BaseVmFragment<*>>(
                UserFragment.newInstance(),
                if (enableShortVideoModule) DiscoverFragment.newInstance() else VipFragment.newInstance(-1, "soundBook", null, null, null),
                ListenFragment.newInstance(),
                if (enableShortVideoModule) ShortVideoListFragment.newInstance(null, null, null) else DiscoverFragment.newInstance(),
                HomeFragment.newInstance()
            ))

        // There are five pages and the limit is 5, so no page is dropped as the user switches
        // tabs.
        findViewById<DisableScrollViewPager>(R.id.vpMainContent).offscreenPageLimit = 5

        // With no extra, the screen opens on index 4, the home tab.
        updateSelectTabUI(intent.getIntExtra(SELECT_TAB_INDEX_KEY, 4))


        // The dialogs are queued in this order: privacy policy, notification notice, update, then
        // user info.
        DisplayOrderOperator().apply {
            put(PrivacyPolicyAgreeDialogFragment.newInstance())
            put(OpenNotificationNoticeDialogFragment.newInstance())
            put(UpdateDialogFragment.newInstance())
            put(ChooseUserInfoDialogFragment.newInstance())
        }.startDisplayByOrder()

        // The animator is only created here. It is first started when playState reports 0.
        playingRotateAnim = findViewById<ImageView>(R.id.ivCurrentMediaImageUrl).makeInfiniteRotateAnimator()
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.llUserTabContainer).singleClick {
            updateSelectTabUI(0)
        }

        findViewById<LinearLayout>(R.id.llDiscoverTabContainer).singleClick {
            updateSelectTabUI(1)
        }

        // The listen slot never changes the page. It asks the view model for a media id, and the
        // mediaId observer then opens the player or shows a toast.
        findViewById<ConstraintLayout>(R.id.clListenTabContainer).singleClick {
            mViewModel.getMediaIdToPlay()
        }

        findViewById<LinearLayout>(R.id.llShortVideoTabContainer).singleClick {
            updateSelectTabUI(3)
        }

        findViewById<LinearLayout>(R.id.llHomeTabContainer).singleClick {
            updateSelectTabUI(4)
        }
    }

    override fun initObserver() {
        Bus.observe<String>(GET_FIRST_RECOMMEND_MEDIA_ID, this) {
            mViewModel.firstRecommendMediaId = it
        }

        // performClick runs the same listener as a tap on slot 1. That slot is VIP only when the
        // short-video flag is off; otherwise it is Discover.
        Bus.observe<Boolean>(SWITCH_TO_VIP_TAB, this) {
            findViewById<LinearLayout>(R.id.llDiscoverTabContainer).performClick()
        }

        mViewModel.mediaId.observe(this) {
            // A null or empty id means nothing is ready to play yet, so the user is asked to wait.
            if (it.isNullOrEmpty()) {
                showToast(R.string.please_wait_text)
            } else {
                PlayActivity.startActivity(this, it, null, null, null, it)
            }
        }

        // The first emission swaps the plain play icon for the circle-cropped cover of the current
        // media. Nothing in this class switches it back.
        PlayManager.currentPlayMediaSubEpisodeInfo.observe(this) {
            findViewById<ImageView>(R.id.ivNormalPlay).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.clCurrentMediaContainer).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ivCurrentMediaImageUrl).loadImage(it.mediaImageUrl, ImageOptions().apply { circleCrop = true })
        }

        // Progress is turned into a percentage of the current episode's duration. For example, a
        // progress of 30 with a duration of 120 gives 25f. With no current episode the ring shows
        // 0.
        PlayManager.playProgress.observe(this) {
            findViewById<CircleProgressView>(R.id.cpvCurrentMediaProgress).setProgress(
                (PlayManager.currentPlayMediaSubEpisodeInfo.value?.let { info -> (it.toFloat() / info.duration) * 100 } ?: 0f)
            )
        }

        // state 0 means playing: rotate the cover and hide the play icon
        PlayManager.playState.observe(this) {
            // A null state counts as not playing, the same as any state other than 0.
            if (it == null || it != 0) {
                playingRotateAnim?.pause()
                findViewById<ImageView>(R.id.ivPlayingIcon).visibility = View.VISIBLE
            } else {
                playingRotateAnim?.start()
                findViewById<ImageView>(R.id.ivPlayingIcon).visibility = View.GONE
            }
        }
    }

    /**
     * A guide is queued only if its preference flag is still false, so a guide already shown is
     * skipped. If the overlay is visible, the guide waits for the current one to be tapped.
     * Otherwise displayNextGuide runs at once, and if nothing was queued it hides the overlay.
     */
    fun addGuideInfo(guideInfo: GuideInfo) {
        if (!getSpValue("${GUIDE_DISPLAY_PREFIX_KEY}_${guideInfo.guideId}", false)) {
            waitDisplayGuideList.add(guideInfo)
        }

        if (findViewById<ConstraintLayout>(R.id.clGuideContainer).visibility == View.VISIBLE) {
            return
        }

        displayNextGuide()
    }

    /**
     * When the flag is on, slot 3 gets a dark progress-ring background and a solid bar background;
     * every other index uses the light set.
     */
    fun updateSelectTabUI(selectTabIndex: Int) {
        if (enableShortVideoModule) {
            findViewById<CircleProgressView>(R.id.cpvCurrentMediaProgress)
                .setCircleBgColor(Color.parseColor(if (selectTabIndex == 3) "#626262" else "#e3f8ed"))

            findViewById<LinearLayout>(R.id.llBottomTabContainer).setBackgroundResource(
                if (selectTabIndex == 3) R.drawable.shape_solid_bg_color_fourty else R.drawable.shape_border_top_bg_color_three
            )
        } else {
            findViewById<LinearLayout>(R.id.llBottomTabContainer).setBackgroundResource(R.drawable.shape_border_top_bg_color_three)
        }

        // isSelected drives the selector drawables on each slot, so exactly one slot shows as
        // selected for indices 0 to 4.
        findViewById<LinearLayout>(R.id.llUserTabContainer).isSelected = selectTabIndex == 0
        findViewById<LinearLayout>(R.id.llDiscoverTabContainer).isSelected = selectTabIndex == 1
        findViewById<ConstraintLayout>(R.id.clListenTabContainer).isSelected = selectTabIndex == 2
        findViewById<LinearLayout>(R.id.llShortVideoTabContainer).isSelected = selectTabIndex == 3
        findViewById<LinearLayout>(R.id.llHomeTabContainer).isSelected = selectTabIndex == 4
        // Passing false jumps straight to the page with no scroll animation.
        findViewById<DisableScrollViewPager>(R.id.vpMainContent).setCurrentItem(selectTabIndex, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        playingRotateAnim?.cancel()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The dailyShareId extra is read only here, when the running activity receives a new
        // intent, not in initView.
        val dailyShareId = intent?.getStringExtra("dailyShareId")
        if (!dailyShareId.isNullOrEmpty()) {
            anchorToDailyShareId(dailyShareId)
        }
    }

    private fun anchorToDailyShareId(dailyShareId: String) {
        // Switches to home first, then passes the id to the HomeFragment that the adapter returns
        // for index 4. The safe casts skip the call if the adapter or page has another type.
        updateSelectTabUI(4)
        (findViewById<DisableScrollViewPager>(R.id.vpMainContent).adapter as? BaseFragmentPagerAdapter)
            ?.getItem(4)
            ?.let { item ->
                (item as? HomeFragment)?.anchorToDailyShare(dailyShareId)
            }
    }

    private fun displayNextGuide() {
        // An empty queue hides the whole overlay, which ends the guide chain.
        val guideInfo = waitDisplayGuideList.removeFirstOrNull()
        if (guideInfo == null) {
            findViewById<ConstraintLayout>(R.id.clGuideContainer).visibility = View.GONE
            return
        }

        findViewById<ConstraintLayout>(R.id.clGuideContainer).visibility = View.VISIBLE
        // An id of 0 shows the customer-service panel and 1 shows the discover panel. Any other id
        // leaves both panels gone.
        findViewById<ConstraintLayout>(R.id.clCustomerServiceGuide).setVisibility(
            if (guideInfo.guideId == 0) View.VISIBLE else View.GONE
        )

        findViewById<ConstraintLayout>(R.id.clDiscoverGuide).setVisibility(
            if (guideInfo.guideId == 1) View.VISIBLE else View.GONE
        )

        // The guide is marked as seen as soon as it appears, before it is dismissed, so it is not
        // queued again.
        putSpValue("${GUIDE_DISPLAY_PREFIX_KEY}_${guideInfo.guideId}", true)

        if (guideInfo.guideId == 0) {
            findViewById<ImageView>(R.id.ivCustomerServiceGuideView).let {
                val param = it.layoutParams as ConstraintLayout.LayoutParams
                // The target image is placed 20f.dpToPx() up and left of the given point. For
                // example, if that gives 40 px, a guideViewY of 500 becomes a top margin of 460.
                param.topMargin = guideInfo.guideViewY - 20f.dpToPx().toInt()
                param.leftMargin = guideInfo.guideViewX - 20f.dpToPx().toInt()
                it.layoutParams = param
            }

            // Tapping the panel moves to the next queued guide or hides the overlay. The listener
            // is set again on each display.
            findViewById<ConstraintLayout>(R.id.clCustomerServiceGuide).singleClick {
                displayNextGuide()
            }
        } else if (guideInfo.guideId == 1) {
            findViewById<LinearLayout>(R.id.llDiscoverGuideView).let {
                val param = it.layoutParams as ConstraintLayout.LayoutParams
                // This uses the same placement as the customer-service guide, but with a 40f
                // offset for the larger discover view.
                param.topMargin = guideInfo.guideViewY - 40f.dpToPx().toInt()
                param.leftMargin = guideInfo.guideViewX - 40f.dpToPx().toInt()
                it.layoutParams = param
            }


            findViewById<ConstraintLayout>(R.id.clDiscoverGuide).singleClick {
                displayNextGuide()
            }
        }
    }

    /**
     * The layout and view model class are supplied to BaseVmActivity.
     */
    override fun layoutRes() = R.layout.activity_main
    override fun viewModelClass() = MainViewModel::class.java
}
