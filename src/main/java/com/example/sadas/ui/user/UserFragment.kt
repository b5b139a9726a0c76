/*
 * Drives the user page: setup hides or shows the short-video sections, applies logged-in or
 * logged-out defaults and builds a staggered recommend list whose items open the player.
 * UserViewModel is asked for user info, VIP package prices, rank visibility and recommend pages,
 * and the observers in initObserver push each result into the views. LiveEventBus events for login
 * change, binding, info update and payment trigger refetches. Taps lead to login, avatar
 * selection, nickname editing, VIP purchase, settings and other screens, and the avatar and
 * purchase taps check login first. Two title bars cross-fade as the page scrolls, and page visits
 * are reported on resume and pause.
 */
package com.example.sadas.ui.user

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.consecutivescroller.ConsecutiveScrollerLayout
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.RecommendListAdapter
import com.example.sadas.brvah.decoration.StaggeredItemAverageSpaceDecoration
import com.example.sadas.brvah.provider.MediaStaggeredProvider
import com.example.sadas.dialog.ChooseTimeOffDialogFragment
import com.example.sadas.dialog.CustomTimeOffDialogFragment
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.payFor
import com.example.sadas.ext.requestWeChatCustomerService
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.isLogin
import com.example.sadas.store.userLanguage
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.ui.message_center.MessageCenterActivity
import com.example.sadas.ui.modify_nickname.ModifyNicknameActivity
import com.example.sadas.ui.pay_record.PayRecordActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.rank.RankActivity
import com.example.sadas.ui.setting.SettingActivity
import com.example.sadas.ui.splash.SplashActivity
import com.example.sadas.ui.vip.VipActivity
import com.example.sadas.play.PlayManager
import com.example.sadas.utils.BIND_WECHAT_SUCCESS
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.ImageSelectHelper
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.SWITCH_TO_VIP_TAB
import com.example.sadas.utils.USER_INFO_UPDATE
import com.example.sadas.utils.USER_LANGUAGE_KEY
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import com.example.sadas.utils.UnreadMessageHelper
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.putSpValue
import com.example.sadas.view.FitImmersionBarLayout
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * Views are always looked up through the nullable view, so every handler silently does nothing
 * once the fragment has no view, except the view!! lookups, which assume it is present.
 */
class UserFragment : BaseVmFragment<UserViewModel>() {
    companion object {
        /**
         * One id serves as the page id for ReportDataHelper, as the source page passed to
         * PlayActivity and VipActivity, and in the page-visit event sent from onPause.
         */
        private const val PAGE_ID = "myPage"
        fun newInstance(): UserFragment {
            return UserFragment()
        }
    }

    override fun layoutRes() = R.layout.fragment_user

    override fun needInjectLoadingView() = true

    /**
     * Built when the fragment is constructed, with this fragment as the second argument; the
     * picked image path comes back through selectPicImagePath, which initObserver forwards to
     * fetchModifyHeadPic.
     */
    private val imageSelectHelper = ImageSelectHelper(null, this)

    override fun viewModelClass() = UserViewModel::class.java

    /**
     * Runs the setup that the observers depend on, above all assigning adapter, which the
     * recommend observers use without a check.
     */
    override fun initView() {
        // The label depends only on whether userLanguage equals "uy"; any other value, including
        // "zh", gets the second string.
        view?.findViewById<SadaTextView>(R.id.tvSwitchLanguageToText)
            ?.text = when (userLanguage) {
            "uy" -> "切换为汉语"
            else -> "ئۇيغۇرتىلىگە ئالماشتۇرۇش"
        }
        //设置VIP背景图的顶部间隔
        view?.findViewById<FitImmersionBarLayout>(R.id.titleUserNormal)?.post {
            // Runs inside post so titleUserNormal has been measured; read earlier, its height
            // could still be 0. Example: a 64px title plus 20dp (60px at density 3) gives a top
            // margin of 124px.
            view?.findViewById<ImageView>(R.id.ivVipUserBg)?.apply {
                val layoutParams = layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin =
                    view!!.findViewById<FitImmersionBarLayout>(R.id.titleUserNormal).height +
                            20f.dpToPx().toInt()
                this.layoutParams = layoutParams
            }
        }
        view?.findViewById<LinearLayout>(R.id.llShortVideoVipInfoContainer)?.apply {
            // INVISIBLE rather than GONE, so when the module is off this container keeps its space
            // in the layout while the recommend views below are removed completely.
            visibility = if (enableShortVideoModule) View.VISIBLE else View.INVISIBLE
        }
        view?.findViewById<SadaTextView>(R.id.tvGuessYouLikeText)?.apply {
            visibility = if (enableShortVideoModule) View.VISIBLE else View.GONE
        }
        view?.findViewById<FrameLayout>(R.id.flLoadPageStateContainer)?.apply {
            visibility = if (enableShortVideoModule) View.VISIBLE else View.GONE
        }
        view?.findViewById<RecyclerView>(R.id.rvGuessYouLikeList)?.apply {
            visibility = if (enableShortVideoModule) View.VISIBLE else View.GONE
        }
        //VIP价格字体
        view?.findViewById<TextView>(R.id.tvSoundBookVipMoney)?.typeface = SADA_NUMBER_TYPEFACE
        // Both price views use the number typeface before any package info arrives, so prices set
        // later by the observers already render in it.
        view?.findViewById<TextView>(R.id.tvShortVideoVipMoney)?.typeface = SADA_NUMBER_TYPEFACE
        //设置默认用户信息
        setupUserUI(isLogin())
        //设置猜你喜欢适配器
        adapter = RecommendListAdapter(
            arrayListOf(
                MediaStaggeredProvider({ mediaInfo, templateData ->
                    //跳转到播放页
                    PlayActivity.startActivity(
                        context,
                        mediaInfo.id,
                        null,
                        PAGE_ID,
                        templateData.let { "${it.templateName}_${it.clickContentInTemplatePosition}" },
                        mediaInfo.id
                    )
                })
            )
        ).apply {
            // The adapter calls this when the list reaches its end; the result arrives through
            // recommendMorePageData and is appended, and loadMoreStatus updates the footer.
            onLoadMoreListener = { mViewModel.fetchMorePageRecommendDataList() }
        }
        view?.findViewById<RecyclerView>(R.id.rvGuessYouLikeList)?.adapter = adapter
        view?.findViewById<RecyclerView>(R.id.rvGuessYouLikeList)
            ?.addItemDecoration(StaggeredItemAverageSpaceDecoration())
    }

    /**
     * lateinit: assigned only in initView; reading it before then throws, so the recommend
     * observers need initView to have run first.
     */
    private lateinit var adapter: RecommendListAdapter

    override fun initListener() {
        // Giving the scroll title a click listener makes it consume taps, so taps on it do not
        // reach the views underneath, even while it is nearly transparent.
        view?.findViewById<FitImmersionBarLayout>(R.id.titleUserScroll)?.apply {
            singleClick {
                //消费点击事件
            }
        }
        // The scroll-title avatar does one of three things: switch language when the title is
        // faded, open login when logged out, or pick a new avatar otherwise.
        view?.findViewById<ImageView>(R.id.ivScrollUserHeadPic)?.apply {
            singleClick {
                // This threshold depends on the alpha set by the scroll listener. While the scroll
                // title is at most 30% visible (e.g. scrollY ≤ 120 when the scroll range is 400), a tap on
                // this hidden avatar switches language instead of acting as an avatar tap.
                if (view!!.findViewById<FitImmersionBarLayout>(R.id.titleUserScroll).alpha <= 0.3f) {
                    // titleUserScroll接近透明时，点击是切换语言
                    putSpValue(
                        USER_LANGUAGE_KEY,
                        if (userLanguage == "uy") "zh" else "uy"
                    )
                    // The app restarts from the splash screen so that every screen reloads under
                    // the newly stored language; the host activity is finished only if the context
                    // is an Activity.
                    startActivity(Intent(this@UserFragment.context, SplashActivity::class.java))
                    (this@UserFragment.context as? Activity)?.finish()
                } else if (!isLogin()) {
                    LoginActivity.startActivity(this@UserFragment.context)
                } else {
                    // Starts image selection; the result comes back through
                    // imageSelectHelper.selectPicImagePath and becomes an avatar upload in
                    // initObserver.
                    imageSelectHelper.doLaunchChoosePic()
                }
            }
        }
        // The normal-title avatar has no language branch; only the scroll-title avatar and name
        // use the alpha test.
        view?.findViewById<ImageView>(R.id.ivUserHeadPic)?.apply {
            singleClick {
                if (!isLogin()) {
                    //未登录，则先跳转到登录
                    LoginActivity.startActivity(this@UserFragment.context)
                } else {
                    imageSelectHelper.doLaunchChoosePic()
                }
            }
        }
        // An explicit language switch with no alpha test: it flips between "uy" and "zh", stores
        // the choice and restarts from the splash screen, as the faded-title taps do.
        view?.findViewById<ImageView>(R.id.ivScrollSwitchLanguage)?.apply {
            singleClick {
                putSpValue(
                    USER_LANGUAGE_KEY,
                    if (userLanguage == "uy") "zh" else "uy"
                )
                startActivity(Intent(this@UserFragment.context, SplashActivity::class.java))
                (this@UserFragment.context as? Activity)?.finish()
            }
        }
        view?.findViewById<SadaTextView>(R.id.tvScrollUserName)?.apply {
            singleClick {
                // Same 0.3 alpha threshold as the scroll avatar, so while the scroll title is
                // mostly hidden, a tap on its name switches language instead of editing the
                // nickname.
                if (view!!.findViewById<FitImmersionBarLayout>(R.id.titleUserScroll).alpha <= 0.3f) {
                    // titleUserScroll接近透明时，点击是切换语言
                    putSpValue(
                        USER_LANGUAGE_KEY,
                        if (userLanguage == "uy") "zh" else "uy"
                    )
                    startActivity(Intent(this@UserFragment.context, SplashActivity::class.java))
                    (this@UserFragment.context as? Activity)?.finish()
                } else {
                    //点击昵称跳转到修改昵称界面
                    ModifyNicknameActivity.startActivity(
                        this@UserFragment.context,
                        view?.findViewById<SadaTextView>(R.id.tvUserName)?.text.toString()
                    )
                }
            }
        }
        //点击昵称跳转到修改昵称
        view?.findViewById<SadaTextView>(R.id.tvUserName)?.apply {
            singleClick {
                ModifyNicknameActivity.startActivity(
                    this@UserFragment.context,
                    view?.findViewById<SadaTextView>(R.id.tvUserName)?.text.toString()
                )
            }
        }
        // The message icons in both title bars open the same screen.
        arrayOf(
            view?.findViewById<ImageView>(R.id.ivNormalMsg),
            view?.findViewById<ImageView>(R.id.ivScrollMsg)
        ).forEach { it?.singleClick { MessageCenterActivity.startActivity(context) } }
        // Cross-fades the two title bars. The fade distance is llUserFuncContainer.top minus the
        // normal title height; with top 600 and height 200, scrollY 100 gives 0.25, so the normal
        // title gets alpha 0.75 and the scroll title 0.25.
        view?.findViewById<ConsecutiveScrollerLayout>(R.id.cslUserInfoContainer)
            ?.setOnVerticalScrollChangeListener { _, scrollY, _, _ ->
                val scrollPercent =
                    scrollY.toFloat() / (view!!.findViewById<LinearLayout>(R.id.llUserFuncContainer).top - view!!.findViewById<FitImmersionBarLayout>(
                        R.id.titleUserNormal
                    ).height)
                view?.findViewById<FitImmersionBarLayout>(R.id.titleUserNormal)?.alpha =
                    1f - scrollPercent
                view?.findViewById<FitImmersionBarLayout>(R.id.titleUserScroll)?.alpha =
                    scrollPercent
            }
        // The setting icons in both title bars open the same screen.
        arrayOf(
            view?.findViewById<ImageView>(R.id.ivScrollSetting),
            view?.findViewById<ImageView>(R.id.ivNormalSetting)
        ).forEach { it?.singleClick { SettingActivity.startActivity(context) } }
        view?.findViewById<LinearLayout>(R.id.llUserTopRankContainer)?.singleClick {
            //跳转到排行榜界面
            RankActivity.startActivity(context)
        }
        // With the short-video module on, this opens the sound-book VIP page; with it off, it
        // posts SWITCH_TO_VIP_TAB for whoever listens, instead of starting an activity.
        view?.findViewById<LinearLayout>(R.id.llNotVipInfoContainer)?.apply {
            singleClick {
                if (enableShortVideoModule) {
                    //跳转到VIP页面
                    VipActivity.startActivity(
                        this@UserFragment.context,
                        -1,
                        "soundBook",
                        PAGE_ID,
                        null,
                        null
                    )
                } else {
                    LiveEventBus.get(SWITCH_TO_VIP_TAB, Boolean::class.java).post(true)
                }
            }
        }
        view?.findViewById<SadaTextView>(R.id.tvSoundBookVipInvalidDate)?.apply {
            singleClick {
                // Hands the tap to llNotVipInfoContainer through performClick, so the sound-book
                // expiry text leads to the same place as the non-VIP banner.
                view!!.findViewById<LinearLayout>(R.id.llNotVipInfoContainer).performClick()
            }
        }
        // Opens the VIP page directly with the "shortVideo" type; the -1 and nulls are passed as
        // they stand.
        view?.findViewById<SadaTextView>(R.id.tvShortVideoVipInvalidDate)?.apply {
            singleClick {
                //跳转到VIP页面
                VipActivity.startActivity(
                    this@UserFragment.context,
                    -1,
                    "shortVideo",
                    PAGE_ID,
                    null,
                    null
                )
            }
        }
        view?.findViewById<LinearLayout>(R.id.llShortVideoVipInfoContainer)?.apply {
            singleClick {
                //购买VIP
                mViewModel.shortVideoVipPackageInfo.value?.let {
                    this@UserFragment.context?.let { context ->
                        if (!isLogin()) {
                            LoginActivity.startActivity(context)
                            return@singleClick
                        }
                        mViewModel.fetchCreateOrder(
                            payProductInfo = it.id.toString(),
                            payFor = "4",
                            payFrom = "user_home_page",
                            payFromId = ""
                        )
                    }
                }
            }
        }
        // Reuses the short-video expiry text's click, so both open the short-video VIP page.
        view?.findViewById<LinearLayout>(R.id.llMoreShortVideoVipPackage)?.apply {
            singleClick {
                view!!.findViewById<SadaTextView>(R.id.tvShortVideoVipInvalidDate).performClick()
            }
        }
        view?.findViewById<LinearLayout>(R.id.llSoundBookVipInfoContainer)?.apply {
            singleClick {
                //购买VIP
                mViewModel.soundBookVipPackageInfo.value?.let {
                    this@UserFragment.context?.let { context ->
                        if (!isLogin()) {
                            LoginActivity.startActivity(context)
                            return@singleClick
                        }
                        mViewModel.fetchCreateOrder(
                            payProductInfo = it.id.toString(),
                            payFor = "1",
                            payFrom = "user_home_page",
                            payFromId = ""
                        )
                    }
                }
            }
        }
        // Reuses the non-VIP banner's click, so the outcome also depends on
        // enableShortVideoModule.
        view?.findViewById<LinearLayout>(R.id.llMoreSoundBookVipPackage)?.apply {
            singleClick {
                view?.findViewById<LinearLayout>(R.id.llNotVipInfoContainer)?.performClick()
            }
        }
        view?.findViewById<LinearLayout>(R.id.llUserCustomerServiceContainer)?.apply {
            singleClick {
                //打开微信客服
                SadaApplication.wxApi.requestWeChatCustomerService()
            }
        }
        view?.findViewById<LinearLayout>(R.id.llUserPayContainer)?.apply {
            singleClick {
                //跳转到支付记录界面
                PayRecordActivity.startActivity(this@UserFragment.context)
            }
        }
        view?.findViewById<LinearLayout>(R.id.llUserTimingContainer)?.apply {
            singleClick {
                // Both dialogs are shown on childFragmentManager. A preset choice calls
                // stopByTimedOff with false; the custom option opens a second dialog whose choice
                // passes true.
                val chooseTimeOffDialog = ChooseTimeOffDialogFragment.newInstance()
                chooseTimeOffDialog.setOnCustomTimeOffClickListener {
                    //自定义时间
                    val customTimeOffDialog = CustomTimeOffDialogFragment.newInstance()
                    customTimeOffDialog.setOnChooseTimeToOff {
                        PlayManager.stopByTimedOff(it, true)
                    }
                    customTimeOffDialog.show(childFragmentManager)
                }
                chooseTimeOffDialog.setOnChooseTimeToOff {
                    PlayManager.stopByTimedOff(it, false)
                }
                chooseTimeOffDialog.show(childFragmentManager)
            }
        }
    }

    /**
     * Also called from setupUserUI(true), so a login event repeats every fetch here. User info is
     * fetched only when logged in, the short-video package and recommend pages only with the
     * module on, and the sound-book package and rank flag always.
     */
    override fun initData() {
        if (isLogin()) {
            //已登录，拉取用户信息
            mViewModel.fetchUserInfo()
        }
        if (enableShortVideoModule) {
            mViewModel.fetchShortVideoVipPackageInfo()
            //拉取猜你喜欢数据
            mViewModel.fetchFirstPageRecommendDataList()
        }
        mViewModel.fetchSoundBookVipPackageInfo()
        //拉取是否需要显示排行榜
        mViewModel.fetchNeedShowTopRank()
    }

    override fun initObserver() {
        // This shows the stored unread state; onResume calls updateUnreadMessageState so each
        // return to the page refreshes it.
        UnreadMessageHelper.haveUnreadMessage.observe(this) { haveUnreadMessage ->
            arrayOf(
                view?.findViewById<View>(R.id.viewNormalUnreadDot),
                view?.findViewById<View>(R.id.viewScrollUnreadDot)
            ).forEach { it?.visibility = if (haveUnreadMessage) View.VISIBLE else View.GONE }
        }
        imageSelectHelper.selectPicImagePath.observe(this) {
            LogHelper.d(
                tag = "UserFragment",
                message = "选择的图片路径: $it"
            )
            mViewModel.fetchModifyHeadPic(it)
        }
        // A true value sets the placeholders and reruns initData, and a false value restores the
        // logged-out defaults.
        LiveEventBus.get(USER_LOGIN_STATE_CHANGED, Boolean::class.java).observe(this) {
            //设置对应的UI
            setupUserUI(it)
        }
        arrayOf(
            BIND_WECHAT_SUCCESS, USER_INFO_UPDATE
        ).forEach {
            LiveEventBus.get(it, Boolean::class.java).observe(this) {
                mViewModel.fetchUserInfo()
            }
        }
        LiveEventBus.get("sada_pay_success", String::class.java).observe(this) {
            // Only the sound-book ("1") and short-video ("4") payment codes used by the purchase
            // taps refetch user info, so the VIP state updates after paying.
            if (it.payFor() == "1" || it.payFor() == "4")
                mViewModel.fetchUserInfo()
        }
        mViewModel.needShowTopRank.observe(this) { needShowTopRank ->
            view?.findViewById<LinearLayout>(R.id.llUserFuncContainer)?.apply {
                // Side padding is 10dp when the rank entry is shown and 40dp when it is hidden.
                setPadding(
                    (if (needShowTopRank) 10f else 40f).dpToPx().toInt(),
                    paddingTop,
                    (if (needShowTopRank) 10f else 40f).dpToPx().toInt(),
                    paddingBottom
                )
            }
            arrayOf(
                view?.findViewById<LinearLayout>(R.id.llUserTopRankContainer),
                view?.findViewById<Space>(R.id.spaceTopRank)
            ).forEach { it?.visibility = if (needShowTopRank) View.VISIBLE else View.GONE }
        }
        mViewModel.userInfo.observe(this) {
            // Responses that arrive after logout are ignored, so they cannot overwrite the
            // logged-out defaults set by setupUserUI(false).
            if (!isLogin()) return@observe
            // Sound-book VIP always counts; short-video VIP counts only when the module is
            // enabled. This one flag picks the backgrounds, the VIP image and whether the non-VIP
            // banner shows.
            val isByNewVip = it.isSoundBookVip || (it.isShortVideoVip && enableShortVideoModule)
            view?.findViewById<ImageView>(R.id.ivUserInfoBg)
                ?.setImageResource(if (isByNewVip) R.drawable.bg_vip_user_info else R.drawable.bg_user_info)
            view?.findViewById<FitImmersionBarLayout>(R.id.titleUserScroll)
                ?.setBackgroundResource(if (isByNewVip) R.drawable.bg_vip_user_info_small else R.drawable.bg_user_info_small)
            view?.findViewById<ImageView>(R.id.ivVipUserBg)?.visibility =
                if (isByNewVip) View.VISIBLE else View.INVISIBLE
            //头像
            arrayOf(
                view?.findViewById<ImageView>(R.id.ivUserHeadPic),
                view?.findViewById<ImageView>(R.id.ivScrollUserHeadPic)
            ).forEach { imageView ->
                imageView?.loadImage(
                    it.headPicUrl,
                    ImageOptions().apply {
                        // Circle-cropped with the default head picture as placeholder, the same
                        // image setupUserUI uses when logged out.
                        setCircleCrop(true)
                        placeholder = R.drawable.ic_user_head_pic_default
                    }
                )
            }
            view?.findViewById<SadaTextView>(R.id.tvUserName)?.text = it.nickname
            view?.findViewById<SadaTextView>(R.id.tvScrollUserName)?.text = it.nickname
            //VIP会员相关信息
            view?.findViewById<LinearLayout>(R.id.llVipStateContainer)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llNotVipInfoContainer)?.visibility =
                if (isByNewVip) View.GONE else View.VISIBLE
            // The expiry text is always formatted, even when it is hidden, so its content is
            // current whenever it becomes visible.
            view?.findViewById<SadaTextView>(R.id.tvSoundBookVipInvalidDate)?.visibility =
                if (it.isSoundBookVip) View.VISIBLE else View.GONE
            view?.findViewById<SadaTextView>(R.id.tvSoundBookVipInvalidDate)?.text =
                context.getStringCompat(R.string.sound_book_vip_invalid_date_text).format(it.soundBookVipInvalidTime)
            view?.findViewById<SadaTextView>(R.id.tvShortVideoVipInvalidDate)?.visibility =
                if (it.isShortVideoVip && enableShortVideoModule) View.VISIBLE else View.GONE
            view?.findViewById<SadaTextView>(R.id.tvShortVideoVipInvalidDate)?.text =
                context.getStringCompat(R.string.short_video_vip_invalid_date_text).format(it.shortVideoVipInvalidTime)
        }
        // Stores the same package info that the sound-book purchase tap reads its id from.
        mViewModel.soundBookVipPackageInfo.observe(this) {
            view?.findViewById<TextView>(R.id.tvSoundBookVipMoney)?.text = it.money
            view?.findViewById<SadaTextView>(R.id.tvSoundBookVipDays)?.text =
                context.getStringCompat(R.string.how_much_day_text).format(it.buyVipDayCount)
        }
        mViewModel.shortVideoVipPackageInfo.observe(this) {
            view?.findViewById<TextView>(R.id.tvShortVideoVipMoney)?.text = it.money
            view?.findViewById<SadaTextView>(R.id.tvShortVideoVipDays)?.text =
                context.getStringCompat(R.string.how_much_day_text).format(it.buyVipDayCount)
        }
        mViewModel.recommendFirstPageData.observe(this) {
            // The first page replaces the whole list, so a retry or login refetch does not
            // duplicate items; later pages are appended.
            adapter.setList(it)
        }
        mViewModel.recommendMorePageData.observe(this) {
            adapter.addData(it)
        }
        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }
    }

    /**
     * The base class uses this container for loading and error states; it holds the recommend
     * section, so retry only refetches the first recommend page.
     */
    override fun providePageStateContainer(): View? {
        return view?.findViewById(R.id.flLoadPageStateContainer)
    }

    override fun onPageLoadSuccess() {
        // Hides the parent of the state container as well as the container itself; the cast
        // assumes that parent is a View.
        view?.findViewById<FrameLayout>(R.id.flLoadPageStateContainer)?.parent?.let {
            it as View
            it.visibility = View.GONE
        }
        view?.findViewById<FrameLayout>(R.id.flLoadPageStateContainer)?.visibility = View.GONE
    }

    override fun pageStateErrorRetryAction() {
        mViewModel.fetchFirstPageRecommendDataList()
    }

    override fun onResume() {
        super.onResume()
        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)
        UnreadMessageHelper.updateUnreadMessageState()
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // Reports the visit with pageInTime as entry time and the current time as leave time; the
        // remaining fields are empty strings.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "我的",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                "",
                "",
                "",
                ""
            )
        )
    }

    /**
     * Logged in: shows "--" until userInfo arrives and starts the fetches. Logged out: restores
     * the plain backgrounds, default avatars and not-logged-in name and hides the VIP state,
     * undoing what the userInfo observer set.
     */
    private fun setupUserUI(isLogin: Boolean) {
        if (isLogin) {
            view?.findViewById<SadaTextView>(R.id.tvUserName)?.text = "--"
            view?.findViewById<SadaTextView>(R.id.tvScrollUserName)?.text = "--"
            //加载用户数据
            initData()
        } else {
            view?.findViewById<ImageView>(R.id.ivUserInfoBg)
                ?.setImageResource(R.drawable.bg_user_info)
            view?.findViewById<FitImmersionBarLayout>(R.id.titleUserScroll)
                ?.setBackgroundResource(R.drawable.bg_user_info_small)
            view?.findViewById<ImageView>(R.id.ivVipUserBg)?.visibility = View.INVISIBLE
            //默认头像
            view?.findViewById<ImageView>(R.id.ivUserHeadPic)
                ?.setImageResource(R.drawable.ic_user_head_pic_default)
            view?.findViewById<ImageView>(R.id.ivScrollUserHeadPic)
                ?.setImageResource(R.drawable.ic_user_head_pic_default)
            view?.findViewById<LinearLayout>(R.id.llVipStateContainer)?.visibility = View.GONE
            view?.findViewById<SadaTextView>(R.id.tvUserName)?.text = getString(R.string.not_login_text)
            view?.findViewById<SadaTextView>(R.id.tvScrollUserName)?.text =
                getString(R.string.not_login_text)
        }
    }
}
