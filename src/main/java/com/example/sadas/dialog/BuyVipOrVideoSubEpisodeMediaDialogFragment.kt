/*
 * Shows a bottom dialog where the user pays for a short-video episode, either as a single episode
 * or through a VIP package. initData asks the view model for buy info by video id. The observers
 * then fill the package list, select its first item and show the per-episode price.
 * updateSelectBuyInfo switches the selection between the single-buy row and the adapter items and
 * writes the matching price to tvPayMoney. The buy button reads that selection to create an order,
 * pay-success events close the dialog, and cancel or failure events from this dialog open a
 * retention dialog that can repeat the buy click.
 */
package com.example.sadas.dialog

import android.animation.Animator
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.api.VIP_SERVICE_POLICY_URL
import com.example.sadas.api.withApiHost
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
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.ui.vip.VipActivity
import com.example.sadas.ui.web.WebActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.dialog_buy_vip_or_video_sub_episode_media.*

class BuyVipOrVideoSubEpisodeMediaDialogFragment : BaseVmDialogFragment<BuyVipOrVideoSubEpisodeMediaViewModel>() {
    // Created in initView; the click and observer closures read it, so any access before initView
    // throws UninitializedPropertyAccessException.
    private lateinit var adapter: VipPackageAdapter

    override fun layoutRes(): Int = R.layout.dialog_buy_vip_or_video_sub_episode_media

    override fun needInjectLoadingView(): Boolean = true

    override fun viewModelClass(): Class<BuyVipOrVideoSubEpisodeMediaViewModel> = BuyVipOrVideoSubEpisodeMediaViewModel::class.java

    override fun initView() {
        tvSingleMoney.typeface = SADA_NUMBER_TYPEFACE
        tvSingleMoney1.typeface = SADA_NUMBER_TYPEFACE
        tvPayMoney.typeface = SADA_NUMBER_TYPEFACE
        // LinkMovementMethod makes the link spans in the policy text clickable, and the
        // transparent highlight removes the colored flash when one is tapped.
        tvVipServicePolicyText.movementMethod = LinkMovementMethod.getInstance()
        tvVipServicePolicyText.text = context?.buildVipPolicySpannableString(R.string.read_vip_service_policy_text, R.color.text_color_five)
        tvVipServicePolicyText.highlightColor = Color.TRANSPARENT
        adapter = VipPackageAdapter("shortVideo")
        // A package tap always goes through updateSelectBuyInfo with isSingleBuy false, which also
        // deselects the single-buy row.
        adapter.onVipPackageClickListener = {
            updateSelectBuyInfo(it, false)
        }
        rvVipPackageList.adapter = adapter
        // The animator repeats forever, so it is kept in scaleAnimator and cancelled in
        // onDestroyView.
        scaleAnimator = clBuyContainer.makeInfiniteScaleAnimator()
        scaleAnimator?.start()
        tvConfirmVipPolicy.setBold()
    }

    override fun initData() {
        // A missing id is still sent, as an empty string.
        val videoId = arguments?.getString(VIDEO_ID_KEY) ?: ""
        mViewModel.fetchBuyInfoList(videoId)
    }

    override fun initListener() {
        llMoreVipPackage.singleClick {
            VipActivity.startActivity(context, -1, "shortVideo", PAGE_ID, arguments?.getString(VIDEO_ID_KEY), null)
        }
        llSingleBuy.singleClick {
            updateSelectBuyInfo(null, true)
        }
        llBunchBuy.singleClick {
            val videoId = arguments?.getString(VIDEO_ID_KEY) ?: ""
            val videoPoster = mViewModel.videoBuyInfo.value?.videoPoster ?: ""
            val fromSubEpisodeVideoId = arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY) ?: ""
            // The amount is taken from the displayed text, so it stays empty until videoBuyInfo
            // has been observed.
            val videoAmount = tvSingleMoney1.text.toString()
            BunchBuyShortVideoDialogFragment.newInstance(videoId, videoPoster, fromSubEpisodeVideoId, videoAmount).show(childFragmentManager)
        }
        llVipServicePolicyContainer.singleClick {
            WebActivity.startActivity(context, withApiHost(VIP_SERVICE_POLICY_URL),
                context.getStringCompat(R.string.vip_service_policy_text))
        }
        clBuyContainer.singleClick {
            // The selection lives only in each item's isSelected flag; no selected package means
            // the single-episode option is chosen or the list is empty.
            val selectInfo = adapter.data.find { it.isSelected }
            if (selectInfo != null) {
                // A package order uses type "4" and the package id; "single_video_dialog" is the
                // source tag that the cancel and failure observers match on.
                mViewModel.fetchCreateOrder(selectInfo.id.toString(), "4", "single_video_dialog", arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY) ?: "")
            } else {
                // single-episode purchase only when the episode id is known
                arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY)?.let { fromSubEpisodeVideoId ->
                    mViewModel.fetchCreateOrder(fromSubEpisodeVideoId, "3", "single_video_dialog",
                        arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY) ?: "")
                }
            }
        }
    }

    override fun initObserver() {
        mViewModel.vipPackageList.observe(this) {
            adapter.setList(it)
            // Every new list auto-selects its first item. An empty list passes null, which only
            // deselects the single-buy row and leaves tvPayMoney unchanged.
            updateSelectBuyInfo(it.firstOrNull(), false)
        }
        mViewModel.videoBuyInfo.observe(this) {
            tvSingleMoney.text = it.perEpisodePrice
            tvSingleMoney1.text = it.perEpisodePrice
        }
        LiveEventBus.get("sada_pay_success", String::class.java).observe(this) {
            // Any success of type "3" or "4" closes the dialog, whatever its source.
            if (it.payFor() == "3" || it.payFor() == "4") {
                dismiss()
            }
        }
        // One handler is registered for both the cancel and the failure key.
        for (key in arrayOf("sada_pay_cancel", "sada_pay_failed")) {
            LiveEventBus.get(key, String::class.java).observe(this) {
                if (it.payFrom() == "single_video_dialog") {
                    val posterList = arrayListOf(mViewModel.videoBuyInfo.value?.videoPoster ?: "")
                    PayRetentionDialogFragment.newInstance(posterList).apply {
                        onContinuePayClickListener = {
                            this@BuyVipOrVideoSubEpisodeMediaDialogFragment.clBuyContainer.performClick()
                        }
                    }.show(childFragmentManager)
                }
            }
        }
    }

    override fun providePageStateContainer(): View? = llContent

    override fun pageStateErrorRetryAction() {
        initData()
    }

    override fun onStart() {
        super.onStart()
        // The height is 78% of the top activity's screen height; with the 1920 fallback it is
        // (1920 * 0.78).toInt() = 1497 px.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ((SadaActivityManager.topActivity?.getScreenHeight() ?: 1920) * 0.78).toInt())
    }

    override fun onStop() {
        super.onStop()
        // Animations are cleared while stopped and restored 500 ms after resume, so the window
        // hides and reappears without the slide animation around stop and resume.
        dialog?.window?.setWindowAnimations(0)
    }

    override fun onResume() {
        super.onResume()
        view?.postDelayed({
            dialog?.window?.setWindowAnimations(R.style.UpInOutDownAnimation)
        }, 500)
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // Reports the time spent on the page, from pageInTime to now.
        ReportDataHelper.reportCustomEvent("event_page_visit",  PageLeaveReportData(PAGE_ID, "短剧购买弹窗",
            pageInTime.toString(), System.currentTimeMillis().toString(), "", "", "", ""))
    }

    private var scaleAnimator: Animator? = null

    override fun onDestroyView() {
        super.onDestroyView()
        scaleAnimator?.cancel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs, so this anchors the window to the
        // bottom and sets its enter and exit animation before the content is inflated.
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            gravity = Gravity.BOTTOM
            windowAnimations = R.style.UpInOutDownAnimation
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun show(manager: FragmentManager) {
        // The class's simple name is used as the fragment tag.
        super.show(manager, this::class.java.simpleName)
    }

    // Called after every dismiss, whether it comes from a payment success or from the user.
    var onDismissListener: (() -> Unit)? = null
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    // Example: the user taps the single row while package B is selected. The row becomes selected,
    // tvPayMoney shows perEpisodePrice, and B is cleared and redrawn. For a package tap, the old
    // item is cleared before the new one is marked, so at most one package stays selected.
    private fun updateSelectBuyInfo(vipPackageInfo: VipPackageInfo?, isSingleBuy: Boolean) {
        val videoBuyInfo = mViewModel.videoBuyInfo.value
        if (isSingleBuy) {
            llSingleBuy.isSelected = true
            // Before videoBuyInfo loads, this sets null and the price shows empty.
            tvPayMoney.text = videoBuyInfo?.perEpisodePrice
            // 清除选择信息
            val lastSelectInfo = adapter.data.find { it.isSelected } ?: return
            lastSelectInfo.isSelected = false
            adapter.notifyItemChanged(adapter.data.indexOf(lastSelectInfo))
        } else {
            llSingleBuy.isSelected = false
            // 清除选择信息
            val lastSelectInfo = adapter.data.find { it.isSelected }
            if (lastSelectInfo != null) {
                lastSelectInfo.isSelected = false
                adapter.notifyItemChanged(adapter.data.indexOf(lastSelectInfo))
            }
            // 新增选择消息
            vipPackageInfo?.apply {
                isSelected = true
                adapter.notifyItemChanged(adapter.data.indexOf(this))
                tvPayMoney.text = money
            }
        }
    }

    companion object {
        private const val FROM_SUB_EPISODE_VIDEO_ID_KEY = "from_sub_episode_video_id_key"
        private const val VIDEO_ID_KEY = "video_id_key"
        /**
         * Both ids go into the arguments so they survive fragment recreation; the click handlers
         * read them back from there.
         */
        fun newInstance(videoId: String, fromSubEpisodeVideoId: String) = BuyVipOrVideoSubEpisodeMediaDialogFragment().apply {
            arguments = bundleOf(
                VIDEO_ID_KEY to videoId,
                FROM_SUB_EPISODE_VIDEO_ID_KEY to fromSubEpisodeVideoId
            )
        }

        /**
         * Used for page-start and page-end reporting, the visit event, and the id passed to
         * VipActivity.
         */
        private const val PAGE_ID = "buying_video_vip_page"
    }
}
