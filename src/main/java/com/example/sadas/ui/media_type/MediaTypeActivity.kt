/*
 * Shows a row of media types, a status filter and a child list fragment that reloads whenever the
 * type or status changes. MediaTypeViewModel fetches the types once. When they arrive, the type
 * named in the start intent is selected, or the first type if it is not found. Every selection
 * ends in selectType, which marks the adapter items and calls resetData on the fragment with the
 * type id and the current status. Entering and leaving the page are reported through
 * ReportDataHelper in onResume and onPause.
 */
package com.example.sadas.ui.media_type

import android.content.Context
import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.PageLeaveReportData
import kotlinx.android.synthetic.main.activity_media_type.*
import kotlinx.android.synthetic.main.item_type.view.*

/**
 * The media of one type: the types run along the top, the status filter (all, updating, finished)
 * below them, and the list of the picked type and status fills the rest.
 */
class MediaTypeActivity : BaseVmActivity<MediaTypeViewModel>() {

    companion object {
        private const val PAGE_ID = "listPage"
        private const val MEDIA_TYPE_ID_KEY = "media_type_id_key"
        private const val FROM_PAGE_ID_KEY = "from_page_id_key"
        private const val FROM_ELEMENT_ID_KEY = "from_element_id_key"

        /**
         * fromPageId and fromElementId are optional and only go into the page-leave report.
         */
        fun startActivity(
            context: Context?,
            mediaTypeId: String,
            fromPageId: String? = null,
            fromElementId: String? = null
        ) {
            // A null context starts nothing.
            context?.startActivity(Intent(context, MediaTypeActivity::class.java).apply {
                putExtra(MEDIA_TYPE_ID_KEY, mediaTypeId)
                putExtra(FROM_PAGE_ID_KEY, fromPageId)
                putExtra(FROM_ELEMENT_ID_KEY, fromElementId)
            })
        }
    }

    // Set up in initView; the selected flag lives on each MediaTypeInfo item.
    private lateinit var typeAdapter: BaseQuickAdapter<MediaTypeInfo, BaseViewHolder>

    // Added once in initView; this activity drives it only through resetData.
    private val mediaListFragment = MediaListInMediaTypeFragment.newInstance()

    // 0 all, 1 still updating, 2 finished
    private var status = 0

    override fun layoutRes(): Int = R.layout.activity_media_type

    override fun viewModelClass(): Class<MediaTypeViewModel> = MediaTypeViewModel::class.java

    override fun initView() {
        typeAdapter = object : BaseQuickAdapter<MediaTypeInfo, BaseViewHolder>(R.layout.item_type) {
            override fun convert(holder: BaseViewHolder, item: MediaTypeInfo) {
                holder.itemView.tvTypeName.text = item.name
                holder.itemView.tvTypeName.isSelected = item.isSelected
                // Each bind ties the row's click to the item the row now shows.
                holder.itemView.singleClick {
                    selectType(item)
                }
            }
        }
        rvMediaTypeList.adapter = typeAdapter
        updateStatusUI()
        // commitNow adds the list fragment at once, so it is in place before the first resetData.
        supportFragmentManager.beginTransaction()
            .add(R.id.flSubTypeContentContainer, mediaListFragment)
            .commitNowAllowingStateLoss()
    }

    override fun initListener() {
        ivBack.singleClick {
            finish()
        }
        // The three views map by index to status 0 (all), 1 (updating) and 2 (finished).
        arrayOf(tvAll, tvInUpdate, tvFinished).forEachIndexed { index, view ->
            view.singleClick {
                // Tapping the status already shown does nothing.
                if (status != index) {
                    status = index
                    updateStatusUI()
                    // With no type selected yet, only the status changes, and it takes effect at
                    // the next selectType.
                    typeAdapter.data.firstOrNull { it.isSelected }?.let { selectType(it) }
                }
            }
        }
    }

    override fun initObserver() {
        // typeList is never empty here, because MediaTypeViewModel only posts non-empty lists, so
        // first() has an item to return.
        mViewModel.mediaTypeList.observe(this) { typeList ->
            typeAdapter.setList(typeList)
            // The type asked for when the page was opened, or the first one when it is unknown.
            val anchorType = typeList.firstOrNull { it.id == intent.getStringExtra(MEDIA_TYPE_ID_KEY) }
                ?: typeList.first()
            selectType(anchorType)
            // Scrolls the type row so the chosen type is visible.
            rvMediaTypeList.scrollToPosition(typeList.indexOf(anchorType))
        }
    }

    override fun initData() {
        mViewModel.fetchMediaTypeList()
    }

    override fun providePageStateContainer(): View = llContent

    override fun pageStateErrorRetryAction() {
        // Retry fetches the type list again, which in turn selects a type and reloads the list.
        initData()
    }

    private fun selectType(mediaTypeInfo: MediaTypeInfo) {
        // Items are compared by identity, so only the very instance passed in is marked.
        typeAdapter.data.forEach { it.isSelected = it === mediaTypeInfo }
        typeAdapter.notifyDataSetChanged()
        // Reloads the list fragment for this type under the current status.
        mediaListFragment.resetData(mediaTypeInfo.id, status)
    }

    private fun updateStatusUI() {
        arrayOf(tvAll, tvInUpdate, tvFinished).forEachIndexed { index, view ->
            view.isSelected = index == status
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the page timing under PAGE_ID; onPause ends it.
        ReportDataHelper.onPageStart(PAGE_ID)
    }

    override fun onPause() {
        super.onPause()
        ReportDataHelper.onPageEnd(PAGE_ID)
        // Every pause, not only a finish, reports a page visit. The report carries pageInTime and
        // the current time as strings, plus the source page and element ids from the start intent,
        // which may be null.
        ReportDataHelper.reportCustomEvent(
            "event_page_visit",
            PageLeaveReportData(
                PAGE_ID,
                "分类列表页",
                pageInTime.toString(),
                System.currentTimeMillis().toString(),
                intent.getStringExtra(FROM_PAGE_ID_KEY),
                intent.getStringExtra(FROM_ELEMENT_ID_KEY),
                null,
                null
            )
        )
    }
}
