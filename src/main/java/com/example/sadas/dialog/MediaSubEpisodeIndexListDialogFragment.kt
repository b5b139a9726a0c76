/*
 * Shows a paged list of one media's sub-episodes in a dialog pinned to the bottom of the screen,
 * and hands the tapped sub-episode's id to a callback. initView builds the adapter, whose rows are
 * styled from each item's flags, and initData asks the view model for the first page using the
 * media id argument and the sort toggle. initObserver replaces or appends rows from the view
 * model's LiveData and edits rows in place when a playback switch event, a buy-dialog event or a
 * PlayManager.playState change arrives. Toggling the sort reloads the first page and locks the
 * toggle until onPageLoadSuccess runs. One millisecondCalculator is shared by every row, so each
 * use sets its millisecond and then reads the text straight away.
 */
package com.example.sadas.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.base.BaseVmDialogFragment
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.entity.MediaSubEpisodeIndexInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.store.userId
import com.example.sadas.utils.MillisecondCalculator
import com.example.sadas.utils.SWITCH_MEDIA_TO_PLAY
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.dialog_media_sub_episode_list.view.*
import kotlinx.android.synthetic.main.item_sub_episode_index.view.*

class MediaSubEpisodeIndexListDialogFragment :
    BaseVmDialogFragment<MediaSubEpisodeIndexListViewModel>() {

    private lateinit var adapter: BaseQuickAdapter<MediaSubEpisodeIndexInfo, BaseViewHolder>
    // Shared by all rows: convert writes millisecond and then reads the hour, minute and second
    // texts, so the value it holds is whatever the last row set.
    val millisecondCalculator = MillisecondCalculator(false)
    // Gets the tapped item's id; while null, row taps do nothing.
    var onSubEpisodeClickListener: ((String) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no window yet, the animation and gravity are skipped and only the base view is
        // inflated.
        val window = dialog?.window ?: return super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )
        val lp = window.attributes
        lp?.windowAnimations = R.style.UpInOutDownAnimation
        lp?.gravity = Gravity.BOTTOM
        // The edited attributes are assigned back to the window so the slide animation and bottom
        // gravity take effect.
        window.attributes = lp
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun layoutRes(): Int = R.layout.dialog_media_sub_episode_list

    override fun viewModelClass(): Class<MediaSubEpisodeIndexListViewModel> =
        MediaSubEpisodeIndexListViewModel::class.java

    override fun initView() {
        adapter = object : SimpleBaseQuickAdapter<MediaSubEpisodeIndexInfo, BaseViewHolder>(
            R.layout.item_sub_episode_index,
            mutableListOf()
        ) {
            // These colours are read once, when the adapter is created, and reused for every row.
            private val playingColor = SadaActivityManager.topActivity.getColorCompat(R.color.text_color_seven)
            private val normalColor = SadaActivityManager.topActivity.getColorCompat(R.color.text_color_eight)
            private val normalNameColor = SadaActivityManager.topActivity.getColorCompat(R.color.text_color_five)

            override fun convert(holder: BaseViewHolder, item: MediaSubEpisodeIndexInfo) {
                holder.itemView.apply {
                    // The playing row uses the highlight colour for all its texts; other rows use
                    // two normal colours, one for names and index and one for duration and play
                    // count.
                    tvSubEpisodeDuration.setTextColor(if (item.inPlayed) playingColor else normalColor)
                    tvSubEpisodeDuration.text =
                        millisecondCalculator.let {
                            it.millisecond = item.duration
                            it.getHourText() + ":" + it.getMinuteText() + ":" + it.getSecondText()
                        }
                    tvSubEpisodeName.setTextColor(if (item.inPlayed) playingColor else normalNameColor)
                    tvSubEpisodeName.text = item.name
                    tvTitleSplit.setTextColor(if (item.inPlayed) playingColor else normalNameColor)
                    tvSubEpisodeIndex.setTextColor(if (item.inPlayed) playingColor else normalNameColor)
                    tvSubEpisodeIndex.text =
                        String.format(
                            getString(R.string.sub_episode_index_text),
                            item.index
                        )
                    ivSubEpisodePlayCount.setImageResource(if (item.inPlayed) R.drawable.ic_play_count_orange else R.drawable.ic_play_count_gray)
                    viewSubEpisodePlayCountDivider.setBackgroundColor(if (item.inPlayed) playingColor else normalColor)
                    tvSubEpisodePlayCount.setTextColor(if (item.inPlayed) playingColor else normalColor)
                    tvSubEpisodePlayCount.text = item.playCount
                    lavSubEpisodePlaying.visibility = if (item.inPlayed) View.VISIBLE else View.GONE

                    // The playing animation is only driven while visible, and pauseState is kept
                    // up to date by the playState observer.
                    if (lavSubEpisodePlaying.visibility == View.VISIBLE) {
                        if (item.pauseState) {
                            lavSubEpisodePlaying.pauseAnimation()
                        } else {
                            lavSubEpisodePlaying.playAnimation()
                        }
                    }

                    // The price or bought icon is hidden for the playing row and for free items;
                    // otherwise a check mark shows bought and a money icon shows not bought.
                    ivSubEpisodeBoughtState.visibility =
                        if (item.inPlayed || item.free) View.GONE else View.VISIBLE
                    ivSubEpisodeBoughtState.setImageResource(if (item.bought) R.drawable.ic_checked else R.drawable.ic_money)

                    // Progress info is hidden for the playing row and for rows that were never
                    // started, meaning progress of 0 or less and never completed.
                    tvSubEpisodePlayedInfo.visibility =
                        if (item.inPlayed || (item.alreadyPlayTime <= 0L && !item.playCompleteOnce)) View.GONE else View.VISIBLE
                    // Completion takes priority over progress. Progress of up to 1000 ms shows the
                    // below-one-second text, so 1000 shows that text while 1001 shows the
                    // formatted time.
                    tvSubEpisodePlayedInfo.text =
                        if (item.playCompleteOnce) context.getStringCompat(R.string.already_play_complete_once_text) else {
                            if (item.alreadyPlayTime <= 1000L) {
                                context.getStringCompat(R.string.below_one_second_text)
                            } else {
                                millisecondCalculator.let {
                                    it.millisecond = item.alreadyPlayTime
                                    String.format(
                                        context.getStringCompat(R.string.already_play_time_text),
                                        it.getHourText() + ":" + it.getMinuteText() + ":" + it.getSecondText()
                                    )
                                }
                            }
                        }

                    // The click handler is set again on each bind, so it always reports the item
                    // currently bound to the row.
                    singleClick {
                        onSubEpisodeClickListener?.invoke(item.id)
                    }
                }
            }
        }.apply {
            onLoadMoreListener = {
                // Sort type: 2 when descending is selected, 1 otherwise
                mViewModel.fetchMorePageSubEpisodeIndexDataList(
                    arguments?.getString(MEDIA_ID_KEY, "") ?: "",
                    if (requireView().ivSortType.isSelected) 2 else 1
                )
            }
        }
        // The adapter must be attached before initObserver runs, because the observers read and
        // change adapter.data.
        requireView().rvMediaSubEpisodeIndexList.adapter = adapter
    }

    override fun initData() {
        // Without arguments the first page is not requested; a missing media id is sent as an empty
        // string, as load-more does.
        mViewModel.fetchFirstPageSubEpisodeIndexDataList(
            arguments?.getString(MEDIA_ID_KEY, "") ?: return,
            if (requireView().ivSortType.isSelected) 2 else 1
        )
    }

    override fun initObserver() {
        // The first page replaces the whole list, which covers both the first load and a reload
        // after a sort change; later pages are appended.
        mViewModel.subEpisodeIndexFirstPageData.observe(this) {
            adapter.setList(it)
        }

        mViewModel.subEpisodeIndexMorePageData.observe(this) {
            adapter.addData(it)
        }

        mViewModel.loadMoreStatus.observe(this) {
            adapter.setLoadMoreStatus(it)
        }

        // The event carries the id of the sub-episode that is now playing. The old playing row is
        // cleared first and its progress is refreshed from the stored play record for this media,
        // item and userId. The new row is marked afterwards, so when the same id arrives again the
        // row ends up playing. An id that is not in the loaded pages leaves no row marked.
        LiveEventBus.get(SWITCH_MEDIA_TO_PLAY, String::class.java).observe(this) {
            adapter.data.firstOrNull { item -> item.inPlayed }?.let {
                it.inPlayed = false
                SadaDatabase.instance.mediaPlayRecordDao()
                    .getMediaPlayRecord(arguments?.getString(MEDIA_ID_KEY, "") ?: "", it.id, userId)
                    ?.also { record ->
                        it.playCompleteOnce = record.playCompleteOnce
                        it.alreadyPlayTime = record.playProgressTime
                    }
                // The row is re-bound so its colours, icons and progress text match the flags just
                // changed.
                adapter.notifyItemChanged(adapter.data.indexOf(it))
            }

            adapter.data.firstOrNull { item -> item.id == it }?.also {
                it.inPlayed = true
                adapter.notifyItemChanged(adapter.data.indexOf(it))
            }
        }

        LiveEventBus.get(
            "open_buy_vip_or_sub_episode_media_dialog",
            Boolean::class.java
        ).observe(this) {
            // The dialog closes whenever this event fires, whatever its Boolean value.
            dismiss()
        }

        // Only the row marked as playing is updated; with no such row a state change is ignored.
        PlayManager.playState.observe(this) { playState ->
            adapter.data.firstOrNull { item -> item.inPlayed }?.let {
                // Any play state other than 0 counts as paused
                it.pauseState = playState != 0
                adapter.notifyItemChanged(adapter.data.indexOf(it))
            }
        }
    }

    override fun initListener() {
        arrayOf(requireView().ivSortType, requireView().tvSortType).forEach {
            it.singleClick { _ ->
                requireView().ivSortType.isSelected = !requireView().ivSortType.isSelected
                requireView().tvSortType.setText(if (requireView().ivSortType.isSelected) R.string.sort_desc_text else R.string.sort_asc_text)
                initData()
                // Both views are disabled here and onPageLoadSuccess re-enables them, so the sort
                // cannot be toggled again until the reload finishes.
                requireView().ivSortType.isEnabled = false
                requireView().tvSortType.isEnabled = false
            }
        }
    }

    // Page load states are shown over the list view.
    override fun providePageStateContainer(): View = requireView().rvMediaSubEpisodeIndexList

    override fun onPageLoadSuccess() {
        arrayOf(requireView().ivSortType, requireView().tvSortType).forEach {
            it.isEnabled = true
        }
    }

    override fun onStart() {
        super.onStart()
        // The dialog is full width and 78% of the screen height. With no top activity the height
        // falls back to 1920, giving (1920 × 0.78).toInt() = 1497.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ((SadaActivityManager.topActivity?.getScreenHeight() ?: 1920) * 0.78).toInt()
        )
    }

    override fun onStop() {
        super.onStop()
        // Window animations are cleared while the dialog is stopped, so window transitions in that
        // state run without the slide.
        dialog?.window?.setWindowAnimations(0)
    }

    override fun onResume() {
        super.onResume()
        // The slide animation is restored 500 ms after resume, so a transition within that delay
        // still runs without it.
        view?.postDelayed({
            dialog?.window?.setWindowAnimations(R.style.UpInOutDownAnimation)
        }, 500L)
    }

    fun show(manager: FragmentManager) {
        // Shows the dialog under a fixed fragment tag.
        super.show(manager, "MediaSubEpisodeListDialogFragment")
    }

    companion object {
        private const val MEDIA_ID_KEY = "media_id_key"

        /**
         * The media id travels in the arguments, where initData, load-more and the play-record
         * lookup read it under MEDIA_ID_KEY.
         */
        fun newInstance(mediaId: String): MediaSubEpisodeIndexListDialogFragment =
            MediaSubEpisodeIndexListDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(MEDIA_ID_KEY, mediaId)
                }
            }
    }
}
