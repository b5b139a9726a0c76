/*
 * Shows a membership-package purchase page whose title, colors, report page id and order
 * parameters depend on whether the active type argument equals "soundBook", and whose header
 * depends on whether it is hosted by VipActivity. initView builds the views and adapter, initData
 * asks the view model for packages, and initObserver fills the adapter, picks a package and reacts
 * to pay success, cancel and failure events from LiveEventBus. The adapter's selected item is the
 * shared state: updateSelectVipPackage moves the selection and shows its price, and the order
 * button reads it. onResume and onPause bracket page-time reporting with PAGE_ID, which stays
 * empty until initView sets it.
 */
package com.example.sadas.ui.vip

import android.animation.Animator
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.sadas.R
import com.example.sadas.api.VIP_SERVICE_POLICY_URL
import com.example.sadas.api.withApiHost
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.adapter.VipPackageAdapter
import com.example.sadas.dialog.PayRetentionDialogFragment
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.buildVipPolicySpannableString
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.makeInfiniteScaleAnimator
import com.example.sadas.ext.payFor
import com.example.sadas.ext.payFrom
import com.example.sadas.ext.setBold
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import com.example.sadas.store.isLogin
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.view.FitImmersionBarLayout
import com.example.sadas.view.SadaTextView
import com.jeremyliao.liveeventbus.LiveEventBus

class VipFragment : BaseVmFragment<VipViewModel>() {

    companion object {
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_VIDEO_ID_KEY = "from_video_id_key"
        private const val FROM_AUDIO_ID_KEY = "from_audio_id_key"
        private const val ACTIVE_VIP_TYPE_KEY = "active_vip_type_key"
        private const val SELECT_VIP_PACKAGE_ID_KEY = "select_vip_package_id_key"

        /**
         * Packs every value into the fragment arguments so it survives recreation. The three from
         * ids may be null, and selectVipPackageId is only a preference that initObserver matches
         * against the loaded package ids.
         */
        fun newInstance(
            selectVipPackageId: Int,
            activeVipType: String,
            fromPageId: String?,
            fromVideoId: String?,
            fromAudioId: String?
        ): VipFragment {
            val fragment = VipFragment()
            val args = Bundle()
            args.putInt(SELECT_VIP_PACKAGE_ID_KEY, selectVipPackageId)
            args.putString(ACTIVE_VIP_TYPE_KEY, activeVipType)
            args.putString(FROM_PAGE_ID_KEY, fromPageId)
            args.putString(FROM_VIDEO_ID_KEY, fromVideoId)
            args.putString(FROM_AUDIO_ID_KEY, fromAudioId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in initView; touching it earlier throws UninitializedPropertyAccessException, which
     * is why every use sits in listeners or observers.
     */
    private lateinit var adapter: VipPackageAdapter // 列表适配器

    override fun layoutRes() = R.layout.fragment_vip

    override fun viewModelClass() = VipViewModel::class.java

    // 动画对象
    private var scaleAnimator: Animator? = null

    private var PAGE_ID = "" // 页面唯一标识

    override fun needInjectLoadingView() = true

    override fun initView() {

        // For example, "soundBook" inside VipActivity gives "audioVipPage", "soundBook" hosted
        // elsewhere gives "vipTabPage", and any other or missing type gives "videoVipPage".
        PAGE_ID = when {

            arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook" -> {
                if (context is VipActivity) "audioVipPage" else "vipTabPage"
            }

            else -> "videoVipPage"
        }

        requireView().findViewById<SadaTextView>(R.id.tvTitle).text = context.getStringCompat(
            if (arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook") {
                R.string.more_sound_book_vip_text
            } else {
                R.string.more_short_video_vip_text
            }
        )

        listOf(
            requireView().findViewById<TextView>(R.id.tvPayMoneyUnit), // 支付金额单位
            requireView().findViewById<TextView>(R.id.tvPayMoney), // 支付金额
            requireView().findViewById<TextView>(R.id.tvConfirmVipPolicy) // 确认开通会员支付文案
        ).forEach {
            it.setTextColor(
                context.getColorCompat(
                    if (arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook") {
                        R.color.text_color_twenty_two
                    } else {
                        R.color.text_color_twenty_nine
                    }
                )
            )
        }

        // As a standalone activity the page shows a back button and title instead of the top
        // background image; as an embedded page those stay INVISIBLE so the layout keeps their
        // space.
        if (context is VipActivity) {
            requireView().findViewById<ImageView>(R.id.ivVipTopBg).visibility = View.GONE
            requireView().findViewById<FitImmersionBarLayout>(R.id.titleSpace)
                .setBackgroundResource(R.drawable.shape_border_bottom_bg_color_three)
            requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
            requireView().findViewById<SadaTextView>(R.id.tvTitle).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.ivVipTopBg).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivBack).visibility = View.INVISIBLE
            requireView().findViewById<SadaTextView>(R.id.tvTitle).visibility = View.INVISIBLE
        }

        requireView().findViewById<TextView>(R.id.tvPayMoney).typeface = SADA_NUMBER_TYPEFACE // 价格

        // LinkMovementMethod is needed for the clickable spans in the policy text to receive taps.
        requireView().findViewById<SadaTextView>(R.id.tvVipServicePolicyText).movementMethod =
            LinkMovementMethod.getInstance()

        // 阅读会员服务类型
        requireView().findViewById<SadaTextView>(R.id.tvVipServicePolicyText).text =
            context?.buildVipPolicySpannableString(R.string.read_vip_service_policy_text, R.color.text_color_five)

        requireView().findViewById<SadaTextView>(R.id.tvVipServicePolicyText).apply {
            // 去除高亮色
            highlightColor = Color.TRANSPARENT
        }

        // 会员类型，默认声音会员
        val vipType = arguments?.getString(ACTIVE_VIP_TYPE_KEY) ?: "soundBook"

        adapter = VipPackageAdapter(vipType)
        adapter.onVipPackageClickListener = {
            updateSelectVipPackage(it)
        }
        requireView().findViewById<RecyclerView>(R.id.rvVipPackage).adapter = adapter

        // 支付按钮文案背景
        requireView().findViewById<ConstraintLayout>(R.id.clCreateOrder).setBackgroundResource(
            if (arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook") {
                R.drawable.bg_pay_btn
            } else {
                R.drawable.bg_pay_btn_red
            }
        )

        // 支付按钮无限缩放动画
        scaleAnimator = requireView().findViewById<ConstraintLayout>(R.id.clCreateOrder).makeInfiniteScaleAnimator()
        scaleAnimator?.start()

        // 确认开通文案加粗
        requireView().findViewById<SadaTextView>(R.id.tvConfirmVipPolicy).setBold()
    }

    // 更新选中的会员商品套餐
    private fun updateSelectVipPackage(selectedVipPackage: VipPackageInfo) {
        // Returning early keeps a tap on the current package from clearing its own selection.
        if (selectedVipPackage.isSelected) return
        // Clears the first selected package and redraws only that row, so the list shows one
        // highlighted package after the new one is marked.
        adapter.data.firstOrNull {
            it.isSelected
        }?.apply {
            isSelected = false
            adapter.notifyItemChanged(adapter.data.indexOf(this))
        }
        selectedVipPackage.isSelected = true
        adapter.notifyItemChanged(adapter.data.indexOf(selectedVipPackage))

        // 更新支付金额
        requireView().findViewById<TextView>(R.id.tvPayMoney).text = selectedVipPackage.money

    }

    override fun initData() {
        // 获取会员商品列表
        mViewModel.fetchVipPackageList(arguments?.getString(ACTIVE_VIP_TYPE_KEY) ?: "soundBook")
    }

    /**
     * Ends the page timer started in onResume, then sends a visit event spanning pageInTime to
     * now, with the entry page, video and audio ids taken from the arguments.
     */
    override fun onPause() {
        super.onPause()
        // 页面离开事件上报
        ReportDataHelper.onPageEnd(PAGE_ID)

        val fromPageId = arguments?.getString(FROM_PAGE_ID_KEY)
        val fromAudioId = arguments?.getString(FROM_AUDIO_ID_KEY)
        val fromVideoId = arguments?.getString(FROM_VIDEO_ID_KEY)
        ReportDataHelper.reportCustomEvent(
            "event_page_visit", PageLeaveReportData(
                PAGE_ID,
                "会员页",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                fromPageId,
                null,
                fromVideoId,
                fromAudioId
            )
        )
    }

    override fun onResume() {
        super.onResume()

        (context as? BaseVmActivity<*>)?.changeStatusBarDarkMode(true)

        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the infinite scale animation so it does not outlive the view it animates.
        scaleAnimator?.cancel()
    }

    override fun initListener() {
        requireView().findViewById<ImageView>(R.id.ivBack).singleClick {
            (context as? Activity)?.finish()
        }

        // 查看阅读会员服务类型与政策
        requireView().findViewById<LinearLayout>(R.id.llVipServicePolicyContainer).singleClick {
            WebActivity.startActivity(
                context,
                withApiHost(VIP_SERVICE_POLICY_URL),
                context.getStringCompat(R.string.vip_service_policy_text)
            )
        }

        requireView().findViewById<ConstraintLayout>(R.id.clCreateOrder).singleClick {
            // Shadows the fragment's nullable context and drops the click if the fragment is
            // detached.
            val context = context ?: return@singleClick
            if (isLogin()) {
                // With no selected package, for instance an empty list, the click does nothing.
                adapter.data.firstOrNull {
                    it.isSelected
                }?.let {
                    // 点击按钮为支付操作 创建订单
                    mViewModel.fetchCreateOrder(
                        it.id.toString(),
                        if (arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook") {
                            "1"
                        } else {
                            "4"
                        },
                        if (arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook") {
                            "vip_page"
                        } else {
                            "short_video_vip_page"
                        },
                        ""
                    )
                }
            } else {
                // 去登录页面
                LoginActivity.startActivity(context)
            }
        }
    }

    override fun initObserver() {

        // 请求vip商品list返回
        mViewModel.vipPackageList.observe(this) {
            adapter.setList(it)
            (it.firstOrNull {
                it.id == arguments?.getInt(SELECT_VIP_PACKAGE_ID_KEY)
            } ?: it.firstOrNull())?.let { vipPackage ->
                updateSelectVipPackage(vipPackage)
            }
        }

        // 支付成功
        LiveEventBus.get("sada_pay_success", String::class.java).observe(this) {
            // 支付的商品类型与当前会员页类型一致
            if (
                (it.payFor() == "1" &&
                        arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook")
                || (it.payFor() == "4" &&
                        arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "shortVideo")
            ) {
                // 关闭当前页面
                if (context is VipActivity) {
                    (context as Activity).finish()
                }
            }
        }

        // 支付取消或失败 弹出挽留弹窗
        listOf(
            "sada_pay_cancel",
            "sada_pay_failed"
        ).forEach { result ->
            LiveEventBus.get(result, String::class.java).observe(this) { paymentId ->
                // 支付来源为当前会员页
                if (
                    (paymentId.payFrom() == "vip_page" &&
                            arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "soundBook")
                    || (paymentId.payFrom() == "short_video_vip_page" &&
                            arguments?.getString(ACTIVE_VIP_TYPE_KEY) == "shortVideo")
                ) {
                    // 取消支付同时满足以下条件弹出挽留弹窗
                    // 1.当前支付流程入口是VIP页
                    // 2.页面使用为当前实例时
                    val retentionDialog = PayRetentionDialogFragment
                        .newInstance(
                            activeVipType = arguments?.getString(ACTIVE_VIP_TYPE_KEY)
                        )
                    // Continuing reuses the order button's click, so the login check and selected
                    // package are evaluated again.
                    retentionDialog.onContinuePayClickListener = {
                        // 继续支付 创建订单与支付流程
                        requireView().findViewById<ConstraintLayout>(R.id.clCreateOrder).performClick()
                    }

                    // Shown in childFragmentManager, so the dialog is tied to this fragment rather
                    // than its host.
                    retentionDialog.show(childFragmentManager)
                }
            }
        }
    }


    override fun providePageStateContainer() = requireView().findViewById<ConstraintLayout>(R.id.clVipInfoContainer)

    // 错误重新请求节点
    override fun pageStateErrorRetryAction() = initData()
}
