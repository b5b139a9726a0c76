/*
 * Bottom share sheet for one DailyShareItemInfo, passed in through the fragment arguments. It
 * shows the item's image with rounded top corners, its title and its content. Tapping one of the
 * two WeChat targets calls shareWeb with the item's title, content, share URL and image, then
 * closes the sheet. When the arguments hold no item, the views keep their layout defaults and both
 * share buttons only do nothing.
 */
package com.example.sadas.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.entity.DailyShareItemInfo
import com.example.sadas.ext.shareWeb
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage

/**
 * Share sheet of a daily share card: shows the card and shares its page to a WeChat friend or to
 * the moments.
 */
class DailyShareDialogFragment : BaseVmDialogFragment<BaseViewModel>() {

    companion object {
        private const val DAILY_SHARE_ITEM_KEY = "daily_share_item_key"

        /**
         * The item goes into the arguments bundle rather than a field, so a fragment rebuilt by
         * the system still gets it.
         */
        fun newInstance(dailyShareItemInfo: DailyShareItemInfo) = DailyShareDialogFragment().apply {
            arguments = bundleOf(DAILY_SHARE_ITEM_KEY to dailyShareItemInfo)
        }
    }

    /**
     * Read from the arguments on every access. It is null when the fragment was made without
     * newInstance.
     */
    @Suppress("DEPRECATION")
    private val dailyShareItemInfo: DailyShareItemInfo?
        get() = arguments?.getParcelable(DAILY_SHARE_ITEM_KEY)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Gravity and animation are written into the window attributes before the content view is
        // inflated; width is set later, in onStart.
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            gravity = Gravity.BOTTOM
            windowAnimations = R.style.UpInOutDownAnimation
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun layoutRes(): Int = R.layout.dialog_daily_share

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        // Without an item the method returns early and no view is filled.
        val dailyShareItemInfo = dailyShareItemInfo ?: return
        requireView().findViewById<ImageView>(R.id.ivDailyShareImage).loadImage(
            dailyShareItemInfo.imageUrl,
            ImageOptions().also {
                // Only the two top corners get the 8 dp radius, so the image's bottom edge stays
                // square.
                it.topLeftRadius = 8f.dpToPx()
                it.topRightRadius = 8f.dpToPx()
            }
        )
        requireView().findViewById<TextView>(R.id.tvDailyShareTitle).text = dailyShareItemInfo.title
        requireView().findViewById<TextView>(R.id.tvDailyShareContent).text = dailyShareItemInfo.content
    }

    override fun initListener() {
        requireView().findViewById<View>(R.id.llShareToWechatFriend).singleClick { share(true) }
        requireView().findViewById<View>(R.id.llShareToWechatFriendCircle).singleClick { share(false) }
        requireView().findViewById<View>(R.id.tvCancel).singleClick { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "DailyShareDialogFragment")
    }

    /**
     * toFriend true shares to a WeChat friend, false to the moments. The sheet is dismissed right
     * after shareWeb returns, whatever that call does.
     */
    private fun share(toFriend: Boolean) {
        val dailyShareItemInfo = dailyShareItemInfo ?: return
        SadaApplication.wxApi.shareWeb(
            title = dailyShareItemInfo.title,
            text = dailyShareItemInfo.content,
            url = dailyShareItemInfo.shareUrl,
            image = dailyShareItemInfo.imageUrl,
            toFriend = toFriend
        )
        dismiss()
    }
}
