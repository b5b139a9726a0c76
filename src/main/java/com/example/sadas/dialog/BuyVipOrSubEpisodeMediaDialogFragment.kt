/*
 * Shows a bottom-sheet dialog where a logged-in user either buys a membership package or pays for
 * one sub-episode, then starts playback once payment succeeds. show() puts the media and
 * sub-episode ids into the arguments and adds the fragment to the top activity. The base class
 * hooks then load buy info through the view model, whose two LiveData fill the package list and
 * the single-item price row. updateSelectBuyInfo moves the selection between the package list and
 * that row, and the buy button reads it to create an order. Pay-result bus events then lead to
 * playback, dismissal or a retention dialog, while the lifecycle callbacks size the window, toggle
 * its animation and report page visits.
 */
package com.example.sadas.dialog

import com.example.sadas.api.VIP_SERVICE_POLICY_URL
import com.example.sadas.api.withApiHost
import android.animation.Animator
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.brvah.adapter.VipPackageAdapter
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.buildVipPolicySpannableString
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.makeInfiniteScaleAnimator
import com.example.sadas.ext.payFor
import com.example.sadas.ext.payFrom
import com.example.sadas.ext.setBold
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.enableShortVideoModule
import com.example.sadas.store.isLogin
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.ui.main.MainActivity
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.ui.vip.VipActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.Bus
import com.example.sadas.utils.SWITCH_TO_VIP_TAB
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzx.starrysky.utils.orDef

class BuyVipOrSubEpisodeMediaDialogFragment : BaseVmDialogFragment<BuyVipOrSubEpisodeMediaViewModel>() {

    companion object {

        /**
         * Used as the reporting page id and also passed as the source page to VipActivity and
         * PlayActivity.
         */
        private const val PAGE_ID = "buying_sound_vip_page"
        private const val MEDIA_ID_KEY = "media_id_key"
        private const val SUB_EPISODE_ID_KEY = "sub_episode_id_key"

        fun newInstance(): BuyVipOrSubEpisodeMediaDialogFragment {
            return BuyVipOrSubEpisodeMediaDialogFragment()
        }
    }

    /**
     * Assigned in initView and read by the click listeners, the observers and updateSelectBuyInfo,
     * so it must be set before any of them runs.
     */
    private lateinit var adapter: VipPackageAdapter
    /**
     * Started in initView and cancelled in onDestroyView, so the infinite scale animation does not
     * keep running after the view is gone.
     */
    private var scaleAnimator: Animator? = null

    // Kept in the arguments, so a fragment recreated after rotation or process death has them too.
    private val mediaId: String? get() = arguments?.getString(MEDIA_ID_KEY)
    private val subEpisodeId: String? get() = arguments?.getString(SUB_EPISODE_ID_KEY)

    override fun layoutRes(): Int = R.layout.dialog_buy_vip_or_sub_episode_media

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window gravity and slide animation are set here, before the base class inflates the
        // layout, so the dialog sits at the bottom of the screen.
        dialog?.window?.apply {
            attributes = attributes?.apply {
                windowAnimations = R.style.UpInOutDownAnimation
                gravity = Gravity.BOTTOM
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tvSubEpisodeMediaMoney).typeface =
            SADA_NUMBER_TYPEFACE
        requireView().findViewById<TextView>(R.id.tvPayMoney).typeface = SADA_NUMBER_TYPEFACE
        requireView().findViewById<SadaTextView>(R.id.tvVipServicePolicyText).movementMethod =
            LinkMovementMethod.getInstance()
        requireView().findViewById<SadaTextView>(R.id.tvVipServicePolicyText).text =
            context?.buildVipPolicySpannableString(
                R.string.read_vip_service_policy_text,
                R.color.text_color_five
            )
        requireView().findViewById<SadaTextView>(R.id.tvVipServicePolicyText).highlightColor =
            Color.TRANSPARENT
        // Tapping a package calls updateSelectBuyInfo with false, which deselects the single-item
        // row and marks the tapped package.
        adapter = VipPackageAdapter("soundBook").apply {
            onVipPackageClickListener = { vipPackageInfo -> updateSelectBuyInfo(vipPackageInfo, false) }
        }
        requireView().findViewById<RecyclerView>(R.id.rvVipPackage).adapter = adapter
        scaleAnimator = requireView().findViewById<ConstraintLayout>(R.id.clBuyContainer)
            .makeInfiniteScaleAnimator()
        scaleAnimator?.start()
        requireView().findViewById<SadaTextView>(R.id.tvConfirmVipPolicy).setBold()
    }

    override fun initData() {
        // If the fragment was created without show(), the id is null and an empty string is sent.
        mViewModel.fetchBuyInfoList(subEpisodeId.orEmpty())
    }

    override fun initListener() {
        requireView().findViewById<ConstraintLayout>(R.id.clSubEpisodeMediaBuyInfoContainer)
            .singleClick {
                updateSelectBuyInfo(null, true)
            }
        // Depending on enableShortVideoModule, this opens VipActivity with the current media id,
        // or switches MainActivity to tab 1, posts SWITCH_TO_VIP_TAB and closes the dialog.
        requireView().findViewById<LinearLayout>(R.id.llLookMoreVipPackage).singleClick {
            //进入会员中心
            if (enableShortVideoModule) {
                VipActivity.startActivity(
                    context,
                    -1,
                    "soundBook",
                    PAGE_ID,
                    null,
                    mediaId
                )
            } else {
                MainActivity.startActivity(context, 1)
                LiveEventBus.get(SWITCH_TO_VIP_TAB, Boolean::class.java).post(true)
                dismiss()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.llVipServicePolicyContainer).singleClick {
            WebActivity.startActivity(
                context,
                withApiHost(VIP_SERVICE_POLICY_URL),
                context.getStringCompat(R.string.vip_service_policy_text)
            )
        }
        // A selected package takes priority over the single-item row. The sub-episode is ordered
        // only when no package is selected and the row is selected, so with neither selected
        // nothing happens. A user who is not logged in is sent to LoginActivity instead.
        requireView().findViewById<ConstraintLayout>(R.id.clBuyContainer).singleClick {
            val context = context ?: return@singleClick
            if (isLogin()) {
                //发起开通会员,购买单集有声书
                adapter.data.find { vipPackageInfo -> vipPackageInfo.isSelected }?.run {
                    mViewModel.fetchCreateOrder(
                        payProductInfo = id.toString(),
                        payFor = "1",
                        payFrom = "sound_book_dialog",
                        payFromId = subEpisodeId.orEmpty()
                    )
                    return@singleClick
                }
                if (mViewModel.subEpisodeMediaBuyInfo.value?.isSelected.orDef()) {
                    mViewModel.fetchCreateOrder(
                        payProductInfo = subEpisodeId.toString(),
                        payFor = "2",
                        payFrom = "sound_book_dialog",
                        payFromId = subEpisodeId.orEmpty()
                    )
                }
                return@singleClick
            }
            LoginActivity.startActivity(context)
        }
    }

    override fun initObserver() {
        // Each new list replaces the adapter data and preselects its first package. An empty list
        // passes null, which clears both selections without selecting anything and leaves
        // tvPayMoney showing its previous text.
        mViewModel.vipPackageList.observe(this) {
            adapter.setList(it)
            updateSelectBuyInfo(it.firstOrNull(), false)
        }
        // Fills the single-item row's description and price. Selecting that row later copies the
        // same money value into tvPayMoney.
        mViewModel.subEpisodeMediaBuyInfo.observe(this) {
            requireView().findViewById<SadaTextView>(R.id.tvSubEpisodeMediaBuyDesc).text =
                it.description
            requireView().findViewById<TextView>(R.id.tvSubEpisodeMediaMoney).text = it.money
        }
        //支付成功
        arrayOf(
            "sada_pay_success"
        ).forEach {
            Bus.observe<String>(it, this) {
                if (it.payFor() == "1" || it.payFor() == "2") {
                    //开始跳转到播放页; also when the play page failed to load this media (510 on entry)
                    if (context !is PlayActivity || PlayManager.currentPlayMediaId != mediaId) {
                        PlayActivity.startActivity(
                            context,
                            mediaId ?: return@observe,
                            subEpisodeId,
                            PAGE_ID,
                            null,
                            null
                        )
                    } else {
                        PlayManager.startPlay(subEpisodeId ?: return@observe)
                    }
                    dismiss()
                }
            }
        }

        //支付取消，支付失败为标记
        arrayOf(
            "sada_pay_cancel", "sada_pay_failed"
        ).forEach {
            Bus.observe<String>(it, this) {
                // Events whose payFrom is not this dialog's "sound_book_dialog" tag are ignored,
                // so payments started from other screens do not open the retention dialog.
                if (it.payFrom() != "sound_book_dialog") {
                    return@observe
                }
                //弹购买有声书引导弹窗
                PayRetentionDialogFragment.newInstance(activeVipType = "soundBook")
                    .apply {
                        // Continuing the payment replays a click on the buy button, so an order is
                        // created again from whatever is selected at that moment.
                        onContinuePayClickListener = {
                            this@BuyVipOrSubEpisodeMediaDialogFragment.requireView()
                                .findViewById<ConstraintLayout>(R.id.clBuyContainer)
                                .performClick()
                        }
                    }
                    .show(childFragmentManager)
            }
        }
    }

    /**
     * 提供页面状态占位view
     */
    override fun providePageStateContainer(): View {
        return requireView().findViewById<LinearLayout>(R.id.llBuyInfoContainer)
    }

    override fun viewModelClass(): Class<BuyVipOrSubEpisodeMediaViewModel> {
        return BuyVipOrSubEpisodeMediaViewModel::class.java
    }

    override fun onStart() {
        super.onStart()
        // The dialog gets full width and 85% of the top activity's screen height. With no top
        // activity, the 1920 fallback gives 1920 * 0.85 = 1632 pixels.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ((SadaActivityManager.topActivity?.getScreenHeight() ?: 1920) * 0.85).toInt()
        )
    }

    override fun onStop() {
        super.onStop()
        // Window animations are cleared while the dialog is stopped, and onResume restores the
        // slide animation only after a 500 ms delay.
        dialog?.window?.setWindowAnimations(0)
    }

    override fun onResume() {
        super.onResume()
        view?.postDelayed({
            dialog?.window?.setWindowAnimations(R.style.UpInOutDownAnimation)
        }, 500)
        // This marks the page start, and onPause marks the page end and sends a visit event from
        // pageInTime to now.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "有声书购买弹窗",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                "",
                "",
                "",
                ""
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        scaleAnimator?.cancel()
    }

    /**
     * 显示
     */
    fun show(mediaId: String, subEpisodeId: String) {
        // The arguments are set before the transaction is committed, so the mediaId and
        // subEpisodeId getters can read them as soon as the fragment's hooks run.
        arguments = Bundle().apply {
            putString(MEDIA_ID_KEY, mediaId)
            putString(SUB_EPISODE_ID_KEY, subEpisodeId)
        }
        val fragmentManager =
            (SadaActivityManager.topActivity as? FragmentActivity)?.supportFragmentManager
        // If the top activity is not a FragmentActivity, nothing is shown and no open event is
        // posted.
        fragmentManager?.run {
            try {
                beginTransaction()
                    .add(this@BuyVipOrSubEpisodeMediaDialogFragment, "BuyVipOrSubEpisodeMediaDialogFragment")
                    .commitAllowingStateLoss()
            } catch (e: Exception) {
            }
            // This event is posted whenever a fragment manager was found, whether or not the
            // commit threw.
            LiveEventBus.get("open_buy_vip_or_sub_episode_media_dialog", Boolean::class.java).post(true)
        }
    }

    /**
     * 更新选中状态
     */
    private fun updateSelectBuyInfo(
        vipPackageInfo: VipPackageInfo?,
        selectSubEpisodeMediaBuyInfo: Boolean
    ) {
        // Passing true selects the single-item row, while false selects vipPackageInfo, or nothing
        // when it is null. The row flag lives on the LiveData's current value, which is what the
        // buy button reads.
        val subEpisodeMediaBuyInfo = mViewModel.subEpisodeMediaBuyInfo.value
        //选中单集购买.
        if (selectSubEpisodeMediaBuyInfo) {
            subEpisodeMediaBuyInfo?.isSelected = true
            requireView().findViewById<ConstraintLayout>(R.id.clSubEpisodeMediaBuyInfoContainer).isSelected =
                true
            requireView().findViewById<TextView>(R.id.tvPayMoney).text =
                subEpisodeMediaBuyInfo?.money
            // Only the first selected package is cleared, and its row is redrawn by its index in
            // the adapter.
            adapter.data.find { it.isSelected }?.also {
                it.isSelected = false
                adapter.notifyItemChanged(adapter.data.indexOf(it))
            }
            return
        }
        //选中会员套餐
        subEpisodeMediaBuyInfo?.isSelected = false
        requireView().findViewById<ConstraintLayout>(R.id.clSubEpisodeMediaBuyInfoContainer).isSelected =
            false
        // Any old selection is cleared before the new one is marked, so tapping the same package
        // clears it and then marks it again.
        adapter.data.find { it.isSelected }?.also {
            it.isSelected = false
            adapter.notifyItemChanged(adapter.data.indexOf(it))
        }
        vipPackageInfo?.also {
            it.isSelected = true
            adapter.notifyItemChanged(adapter.data.indexOf(it))
            requireView().findViewById<TextView>(R.id.tvPayMoney).text = it.money
        }
    }
}
