/*
 * Shows a bottom-sheet dialog where the user picks several locked sub-episodes of one video, sees
 * the total price and places one order for them. newInstance stores the video id, poster,
 * originating sub-episode id and per-episode price as arguments. initData asks the view model for
 * the episode list, and the observer preselects the originating episode, fills the adapter and
 * refreshes the summary. Every selection change, per row or select-all, flips VideoInfo.isSelect
 * in place and then calls updateSelectUI. Payment results come back through Bus: a success closes
 * the dialog, while a cancel or failure opens a retention dialog.
 */
package com.example.sadas.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.payFor
import com.example.sadas.ext.payFrom
import com.example.sadas.ext.singleClick
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.ui.short_video.ShortVideoListViewModel
import com.example.sadas.utils.Bus
import com.example.sadas.view.SadaTextView
import java.math.BigDecimal

/*
* 短视频批量购买
* */
class BunchBuyShortVideoDialogFragment : BaseVmDialogFragment<ShortVideoListViewModel>() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reassigning the edited attributes makes the window apply the bottom gravity and slide
        // animation before super builds the view.
        dialog?.window?.let { dialogWindow ->
            val attr = dialogWindow.attributes
            attr?.windowAnimations = R.style.UpInOutDownAnimation
            attr?.gravity = Gravity.BOTTOM
            dialogWindow.attributes = attr
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun layoutRes(): Int = R.layout.dialog_bunch_buy_short_video

    override fun needInjectLoadingView(): Boolean = true

    override fun initView() {
        requireView().findViewById<TextView>(R.id.tvPayMoney).typeface = SADA_NUMBER_TYPEFACE

        // The list starts empty and is only filled by setList in the specificVideoList observer.
        val videoList = ArrayList<VideoInfo>()
        adapter = object :
            BaseQuickAdapter<VideoInfo, BaseViewHolder>(R.layout.item_bunch_buy_short_video, videoList) {
            // The lock icon is hidden for free items, and its enabled state marks whether a paid
            // item already has a url, meaning it is unlocked.
            override fun convert(holder: BaseViewHolder, item: VideoInfo) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.clVideoIndexContainer).isSelected =
                    item.isSelect

                holder.itemView.findViewById<ImageView>(R.id.ivLockState).visibility =
                    if (item.isFree) View.GONE else View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.ivLockState).isEnabled =
                    item.url.isNotEmpty()
                holder.itemView.findViewById<TextView>(R.id.tvVideoIndexText).text =
                    item.index.toString()

                // A toggle changes the shared VideoInfo itself, so updateSelectUI can recount from
                // adapter.data and redraw every row, this one included.
                holder.itemView.singleClick {
                    // 免费和已解锁的不能取消选择
                    if (!item.isFree && item.url.isEmpty()) {
                        item.isSelect = !item.isSelect
                        updateSelectUI()
                    }
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvShortVideoSubEpisodeIndexList).adapter =
            adapter
    }

    override fun initData() {
        // A missing argument becomes an empty id, which is still sent to the view model.
        val videoId = arguments?.getString(VIDEO_ID_KEY) ?: ""
        mViewModel.fetchSpecificVideoList(videoId)
    }

    override fun initListener() {
        listOf<View>(
            requireView().findViewById(R.id.ivSelectAllState),
            requireView().findViewById<SadaTextView>(R.id.tvSelectAllText)
        ).forEach {
            it.singleClick {
                // The icon is read before updateSelectUI runs, so all locked items get the same
                // value. With 3 locked items and 1 selected, the icon is unselected and all 3
                // become selected; if all 3 were selected, all 3 are cleared.
                val shouldSelectList = adapter.data
                    .filter { !it.isFree && it.url.isEmpty() }
                shouldSelectList.forEach {
                    it.isSelect = !requireView().findViewById<ImageView>(R.id.ivSelectAllState).isSelected
                }
                updateSelectUI()
            }
        }

        // 立即购买
        requireView().findViewById<ConstraintLayout>(R.id.clBuyContainer).singleClick {
            // Only locked items that are selected count. Ids "a" and "b" give "a,b", and an empty
            // result stops the click before any order is made.
            val videoIds =
                adapter.data
                    .filter { !it.isFree && it.url.isEmpty() && it.isSelect }
                    .joinToString(separator = ",")  { it.subEpisodeVideoId }
            if (videoIds.isEmpty()) return@singleClick

            val fromSubVideoId = arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY)?: ""

            // "3" and "bunch_video_dialog" are the values that payFor and payFrom are later
            // compared against in the Bus observers.
            mViewModel.fetchCreateOrder(videoIds,
                "3",
                "bunch_video_dialog",
                fromSubVideoId)
        }
    }

    override fun initObserver() {
        mViewModel.specificVideoList.observe(this) {
            val currentVideoId = arguments?.getString(FROM_SUB_EPISODE_VIDEO_ID_KEY)
            // Only the first locked episode matching the originating id is preselected; if that
            // episode is free or unlocked, nothing starts selected.
            it.firstOrNull { video ->
                video.subEpisodeVideoId == currentVideoId && !video.isFree && video.url.isEmpty()
            }?.let { shortVideo ->
                shortVideo.isSelect = true
            }
            adapter.setList(it)

            updateSelectUI()
        }

        // Any payment success whose payFor is "3" closes this dialog, even one not started from
        // it.
        Bus.observe<String>("sada_pay_success", this) { message ->
            if (message.payFor() == "3")  {
                dismiss()
            }
        }

        listOf("sada_pay_cancel", "sada_pay_failed").forEach { key ->
            Bus.observe<String>(key, this) { message ->
                if (message.payFrom() == "bunch_video_dialog") {
                    val videoPoster = arguments?.getString(VIDEO_POSTER_KEY) ?: ""
                    // The retention dialog's continue action clicks the buy container again, which
                    // rebuilds the order from the current selection.
                    PayRetentionDialogFragment.newInstance(arrayListOf(videoPoster)).apply {
                        onContinuePayClickListener = {
                            this@BunchBuyShortVideoDialogFragment.requireView()
                                .findViewById<ConstraintLayout>(R.id.clBuyContainer)
                                .performClick()
                        }
                    }.show(childFragmentManager)
                }
            }
        }
    }

    override fun viewModelClass(): Class<ShortVideoListViewModel> =
        ShortVideoListViewModel::class.java

    /**
     * Loading and error states cover the episode list, and a retry simply runs the fetch in
     * initData again.
     */
    override fun providePageStateContainer(): View =
        requireView().findViewById<RecyclerView>(R.id.rvShortVideoSubEpisodeIndexList)

    override fun pageStateErrorRetryAction() {
        initData()
    }

    override fun onPageLoadSuccess() {
        // The price bar is shown only after a successful load, so the user can't buy from an empty
        // list.
        requireView().findViewById<ConstraintLayout>(R.id.clBuyInfoContainer).isVisible = true
    }

    override fun onStart() {
        super.onStart()
        // 适配高度、宽度
        dialog?.window?.apply {
            // The height is 78% of the top activity's screen height; with no top activity it falls
            // back to 1920, giving 1497 px.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ((SadaActivityManager.topActivity?.getScreenHeight()
                    ?: 1920) * 0.78).toInt()
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // 取消默认的弹出动画
        dialog?.window?.setWindowAnimations(0)
    }

    override fun onResume() {
        super.onResume()
        // onStop clears the window animation so that coming back does not replay the slide-in. The
        // animation is restored 500 ms after resume so it still plays on dismiss.
        view?.postDelayed({
            // 恢复默认动画
            dialog?.window?.setWindowAnimations(R.style.UpInOutDownAnimation)
        }, 500)
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "BunchBuyShortVideoDialogFragment")
    }

    private fun updateSelectUI() {
        adapter.notifyDataSetChanged()
        // none() is also true when there are no locked items, so the select-all icon then shows as
        // selected.
        requireView().findViewById<ImageView>(R.id.ivSelectAllState).isSelected = adapter.data
            .none { !it.isFree && it.url.isEmpty() && !it.isSelect }

        val selectVideoCount =
            adapter.data.count { !it.isFree && it.url.isEmpty() && it.isSelect }
        val singleVideoPrice = arguments?.getString(SINGLE_VIDEO_PRICE_KEY) ?: "unknown"
        // A missing price argument is "unknown", and BigDecimal throws on it, so the failure
        // branch shows "unknown" for the total. With "1.50" and 3 selected items, the total is
        // "4.50".
        runCatching {
            val totalPrice = BigDecimal(singleVideoPrice).multiply(BigDecimal(selectVideoCount))
                .toString()
            requireView().findViewById<SadaTextView>(R.id.tvSelectVideoCountAndMoney).text =
                String.format(
                    context.getStringCompat(R.string.select_video_count_and_money_text),
                    selectVideoCount,
                    totalPrice
                )
            requireView().findViewById<TextView>(R.id.tvPayMoney).text = totalPrice
        }.onFailure {
            requireView().findViewById<SadaTextView>(R.id.tvSelectVideoCountAndMoney).text =
                String.format(
                    context.getStringCompat(R.string.select_video_count_and_money_text),
                    selectVideoCount,
                    "unknown"
                )
            requireView().findViewById<TextView>(R.id.tvPayMoney).text = "unknown"
        }
    }

    companion object {

        private const val VIDEO_POSTER_KEY = "video_poster_key"
        private const val VIDEO_ID_KEY = "video_id_key"
        private const val FROM_SUB_EPISODE_VIDEO_ID_KEY = "from_sub_episode_video_id_key"

        /// 单集的金额
        private const val SINGLE_VIDEO_PRICE_KEY = "single_video_price_key"

        /**
         * Every value is stored as a string argument; singleVideoPrice has to parse as a
         * BigDecimal for a total to appear.
         */
        fun newInstance(
            videoId: String,
            videoPoster: String,
            fromSubEpisodeVideoId: String,
            singleVideoPrice: String
        ) =
            BunchBuyShortVideoDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(VIDEO_ID_KEY, videoId)
                    putString(VIDEO_POSTER_KEY, videoPoster)
                    putString(FROM_SUB_EPISODE_VIDEO_ID_KEY, fromSubEpisodeVideoId)
                    putString(SINGLE_VIDEO_PRICE_KEY, singleVideoPrice)
                }
            }
    }

    /**
     * This is assigned in initView and has to exist before the listeners, the observers or
     * updateSelectUI touch it.
     */
    private lateinit var adapter: BaseQuickAdapter<VideoInfo, BaseViewHolder>

}
