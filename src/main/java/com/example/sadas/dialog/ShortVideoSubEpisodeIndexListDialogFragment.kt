/*
 * Dialog that lists every episode of one drama in a grid and lets the caller react to a tap. The
 * drama id, the landscape flag and the playing episode's id arrive as arguments. initData asks
 * ShortVideoListViewModel for the list, and initObserver fills the adapter built in initView, then
 * scrolls to the playing episode. Window gravity is chosen in onCreateView and window size in
 * onStart, both from the same landscape flag. The list view also serves as the page-state
 * container, and retry refetches.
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
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.entity.VideoInfo
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.short_video.ShortVideoListViewModel

/**
 * Episode grid of one drama. The playing episode is marked, locked ones carry a lock. In landscape
 * it is a side panel on the right, otherwise a sheet at the bottom.
 */
class ShortVideoSubEpisodeIndexListDialogFragment : BaseVmDialogFragment<ShortVideoListViewModel>() {

    companion object {
        private const val VIDEO_ID_KEY = "video_id_key"
        private const val IS_LANDSCAPE_KEY = "is_landscape_key"
        private const val CURRENT_SUB_EPISODE_VIDEO_ID_KEY = "current_sub_episode_video_id_key"

        /**
         * All three values go into the arguments, so a rebuilt fragment keeps them.
         */
        fun newInstance(videoId: String, isLandscape: Boolean, currentSubEpisodeVideoId: String) =
            ShortVideoSubEpisodeIndexListDialogFragment().apply {
                arguments = bundleOf(
                    VIDEO_ID_KEY to videoId,
                    IS_LANDSCAPE_KEY to isLandscape,
                    CURRENT_SUB_EPISODE_VIDEO_ID_KEY to currentSubEpisodeVideoId
                )
            }
    }

    /**
     * Built in initView. The observer in initObserver calls setList on it, so initView has to run
     * before the first list is delivered.
     */
    private lateinit var adapter: BaseQuickAdapter<VideoInfo, BaseViewHolder>

    private var onSubEpisodeIndexClickListener: ((VideoInfo) -> Unit)? = null

    /**
     * False when no arguments were set.
     */
    private val isLandscape: Boolean
        get() = arguments?.getBoolean(IS_LANDSCAPE_KEY) ?: false

    fun setOnSubEpisodeIndexClickListener(listener: (VideoInfo) -> Unit) {
        onSubEpisodeIndexClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.attributes = dialog?.window?.attributes?.apply {
            // Landscape docks the panel at the right edge; portrait puts it at the bottom. Both
            // use the same animation style.
            gravity = if (isLandscape) Gravity.END else Gravity.BOTTOM
            windowAnimations = R.style.UpInOutDownAnimation
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun layoutRes(): Int = R.layout.dialog_short_video_sub_episode_list

    override fun viewModelClass(): Class<ShortVideoListViewModel> = ShortVideoListViewModel::class.java

    override fun initView() {
        // Read once. Every bound row compares against this value.
        val currentSubEpisodeVideoId = arguments?.getString(CURRENT_SUB_EPISODE_VIDEO_ID_KEY)
        adapter = object : BaseQuickAdapter<VideoInfo, BaseViewHolder>(R.layout.item_short_video_sub_episode_index) {
            override fun convert(holder: BaseViewHolder, item: VideoInfo) {
                // The playing row is selected and shows the playing animation; every other row
                // shows neither.
                val playing = item.subEpisodeVideoId == currentSubEpisodeVideoId
                holder.getView<ConstraintLayout>(R.id.clVideoIndexContainer).isSelected = playing
                holder.getView<TextView>(R.id.tvVideoIndexText).text = item.index.toString()
                holder.getView<LottieAnimationView>(R.id.lavVideoPlaying).isVisible = playing
                // The lock shows only for a non-free episode with an empty URL. Example: isFree
                // false and url "" gives a lock. isFree false with a URL present, or isFree true,
                // gives none.
                holder.getView<ImageView>(R.id.ivLockState).isVisible = !item.isFree && item.url.isEmpty()
                // The listener is read when the tap happens, so one set after binding is still
                // used.
                holder.itemView.singleClick {
                    onSubEpisodeIndexClickListener?.invoke(item)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvShortVideoSubEpisodeIndexList).adapter = adapter
    }

    override fun initData() {
        // A missing id is sent as an empty string.
        mViewModel.fetchSpecificVideoList(arguments?.getString(VIDEO_ID_KEY) ?: "")
    }

    override fun initObserver() {
        // Observed with the fragment as lifecycle owner, so updates stop once it is destroyed.
        mViewModel.specificVideoList.observe(this) { videoList ->
            adapter.setList(videoList)
            // indexOfFirst returns -1 when the playing episode is not in the list. The check below
            // then skips the scroll.
            val currentIndex = videoList.indexOfFirst {
                it.subEpisodeVideoId == arguments?.getString(CURRENT_SUB_EPISODE_VIDEO_ID_KEY)
            }
            if (currentIndex >= 0) {
                requireView().findViewById<RecyclerView>(R.id.rvShortVideoSubEpisodeIndexList)
                    .scrollToPosition(currentIndex)
            }
        }
    }

    /**
     * The list view is the area used for page states such as the error view.
     */
    override fun providePageStateContainer(): View =
        requireView().findViewById<RecyclerView>(R.id.rvShortVideoSubEpisodeIndexList)

    /**
     * Retry repeats the same fetch as the first load.
     */
    override fun pageStateErrorRetryAction() {
        initData()
    }

    override fun onStart() {
        super.onStart()
        val activity = activity ?: return
        dialog?.window?.apply {
            if (isLandscape) {
                // Landscape width is 40 % of the screen width at full height. Example: 2400 px
                // wide gives 960 px. Portrait is full width at 60 % of the screen height, so 2000
                // px high gives 1200 px.
                setLayout((activity.getScreenWidth() * 0.4).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
            } else {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (activity.getScreenHeight() * 0.6).toInt())
            }
        }
    }

    fun show(manager: FragmentManager) {
        super.show(manager, "ShortVideoSubEpisodeIndexListDialogFragment")
    }
}
