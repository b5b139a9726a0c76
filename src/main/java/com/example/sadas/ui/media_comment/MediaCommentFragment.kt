/*
 * Shows the comment list for one media item, whose id comes from the fragment arguments. The view
 * model loads the first page at start and more pages when the adapter asks, and the fragment
 * observes its LiveData to replace or append rows. Comments published elsewhere arrive over
 * LiveEventBus. After each list change the hosting PlayActivity is asked to remeasure, and it
 * reads the height it needs back through getContentHeight.
 */
package com.example.sadas.ui.media_comment

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.brvah.SimpleBaseQuickAdapter
import com.example.sadas.entity.MediaCommentInfo
import com.example.sadas.ext.setLoadMoreStatus
import com.example.sadas.ext.getScreenHeight
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.ui.play.PlayActivity
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.PUBLISH_COMMENT_SUCCESS
import com.example.sadas.utils.loadImage
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlinx.android.synthetic.main.fragment_media_comment.*
import kotlinx.android.synthetic.main.item_media_comment.view.*

class MediaCommentFragment : BaseVmFragment<MediaCommentViewModel>() {

    companion object {
        private const val MEDIA_ID_KEY = "media_id_key"
        /**
         * The arguments are the only way the media id reaches the fragment; every fetch reads it
         * back and uses an empty id when it is absent.
         */
        fun newInstance(mediaId: String) = MediaCommentFragment().apply {
            arguments = Bundle().apply {
                putString(MEDIA_ID_KEY, mediaId)
            }
        }
    }

    // Assigned in initView; because it is lateinit, any use before that throws.
    private lateinit var adapter: BaseQuickAdapter<MediaCommentInfo, BaseViewHolder>

    override fun layoutRes(): Int = R.layout.fragment_media_comment

    override fun viewModelClass(): Class<MediaCommentViewModel> = MediaCommentViewModel::class.java

    override fun initView() {
        adapter = object :
            SimpleBaseQuickAdapter<MediaCommentInfo, BaseViewHolder>(R.layout.item_media_comment,
                ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: MediaCommentInfo) {
                with(holder.itemView) {
                    ivCommentUserHeadPic.loadImage(item.userHeadPicUrl, ImageOptions()
                        .apply {
                            isCircleCrop = true
                            placeholder = R.drawable.ic_user_head_pic_default
                        })
                    ivCommentUserName.text = item.userNickname
                    tvCommentTime.text = item.time
                    tvCommentContent.text = item.content
                    tvCommentIp.text = "ip:${item.ipAddress}"
                }
            }
        }.apply {
            // Fired by the adapter's load-more mechanism; the results come back through
            // commentMorePageData and are appended to the list.
            onLoadMoreListener = {
                mViewModel.fetchCommentMorePageData(arguments?.getString(MEDIA_ID_KEY, "")
                    .orEmpty())
            }
        }
        rvMediaCommentList.adapter = adapter
    }

    override fun initData() {
        mViewModel.fetchCommentFirstPageData(arguments?.getString(MEDIA_ID_KEY, "")
            .orEmpty())
    }

    override fun initObserver() {
        mViewModel.loadMoreStatus.observe(this) { adapter.setLoadMoreStatus(it) }
        // The first page replaces the whole list, so a retry after an error does not duplicate
        // rows.
        mViewModel.commentFirstPageData.observe(this) {
            adapter.setList(it)
            updateHeight()
        }
        mViewModel.commentMorePageData.observe(this) {
            adapter.addData(it)
            updateHeight()
        }

        // A newly published comment is put at the top of the list
        LiveEventBus.get(PUBLISH_COMMENT_SUCCESS, MediaCommentInfo::class.java)
            .observe(this) {
                // Only the SUCCESS and EMPTY states insert the new comment; any other state
                // ignores the event.
                when (mViewModel.loadContentStatus.value) {
                    LoadContentStatus.SUCCESS -> {
                        adapter.addData(0, it)
                        updateHeight()
                    }
                    LoadContentStatus.EMPTY -> {
                        adapter.addData(0, it)
                        updateHeight()

                        // Switching to SUCCESS moves the page out of its empty state, and End
                        // keeps the adapter from asking for more pages.
                        mViewModel.loadContentStatus.postValue(LoadContentStatus.SUCCESS)
                        mViewModel.loadMoreStatus.postValue(LoadMoreStatus.End)
                    }
                    else -> {
                    }
                }
            }
    }

    // Hides both the state container and its parent, so the state layout takes no space once
    // content has loaded.
    override fun onPageLoadSuccess() {
        (flLoadPageStateContainer.parent as View).apply {
            visibility = View.GONE
        }
        flLoadPageStateContainer.visibility = View.GONE
    }

    override fun providePageStateContainer(): View = flLoadPageStateContainer

    // A retry reloads from the first page with the same id from the arguments.
    override fun pageStateErrorRetryAction() {
        mViewModel.fetchCommentFirstPageData(arguments?.getString(MEDIA_ID_KEY, "")
            .orEmpty())
    }

    private fun updateHeight() {
        // The call is posted so that PlayActivity measures only after the RecyclerView has laid
        // out the changed data.
        rvMediaCommentList.post {
            (context as? PlayActivity)?.updateMediaContentHeight()
        }
    }

    // Returns the full screen height unless the content loaded successfully and the list is
    // shorter than the space below the title. For example, with a screen of 2000 and a titleHeight
    // of 200 the space is 1800: a list 1000 tall returns 1800, and a list 1900 tall returns 2000.
    fun getContentHeight(titleHeight: Int): Int {
        return if (mViewModel.loadContentStatus.value == LoadContentStatus.SUCCESS) {
            val contentVisibleHeight = SadaApplication.application.getScreenHeight() - titleHeight
            if (rvMediaCommentList.height >= contentVisibleHeight) {
                SadaApplication.application.getScreenHeight()
            } else {
                contentVisibleHeight
            }
        } else {
            SadaApplication.application.getScreenHeight()
        }
    }
}
