/*
 * Renders a paged template that shows four media at a time from item.mediaList, choosing the slice
 * with item.currentTurnPageIndex. The page index lives on the bound item, so a rebind starts from
 * the page last shown. The tap handler advances that index and pushes the new slice into the same
 * adapter. Each cell shows an image, a VIP flag, finished state, name and type chips, and a tap
 * reports the media with its index in the full list. The change control is hidden when
 * totalTurnPageCount is 1 or less.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.wp.flowlayout_lib.FlowLayout

/**
 * Registered for view type 3 by default; mediaClick receives each tapped media with its report
 * data.
 */
class MediaTurnProvider(
    val mediaClick: (mediaInfo: MediaInfo, reportData: TemplateReportData) -> Unit,
    override val itemViewType: Int = 3,
    override val layoutId: Int = R.layout.template_media_turn
) :
    BaseItemProvider<TemplateMediaTurn>() {

    override fun convert(helper: BaseViewHolder, item: TemplateMediaTurn) {
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaTurnTitle)
            .setText(item.mediaTurnTitle)
        // Kept outside the adapter because the inner item shadows this one. Positions are taken
        // from the full list, not the four-item page, so the second media on page 2 reports index
        // 9.
        val mediaList = item.mediaList
        // Page p covers positions 4p through 4p + 3, because subList's end bound is exclusive;
        // page 2, for example, is subList(8, 12).
        val adapter = object : BaseQuickAdapter<MediaInfo, BaseViewHolder>(
            R.layout.item_media_turn,
            item.mediaList.subList(
                item.currentTurnPageIndex * 4,
                item.currentTurnPageIndex * 4 + 4
            ).toMutableList()
        ) {
            override fun convert(holder: BaseViewHolder, item: MediaInfo) {
                holder.itemView.findViewById<ImageView>(R.id.ivMediaTurnImage).loadImage(
                    item.imageUrl,
                    ImageOptions().apply {
                        setTopLeftRadius(8f.dpToPx())
                        setTopRightRadius(8f.dpToPx())
                    })
                // Visibility is set in both branches so a recycled holder never keeps a flag from
                // an earlier VIP media.
                holder.itemView.findViewById<ImageView>(R.id.ivMediaTurnVipFlag)
                    .setVisibility(
                        if (item.needVip) View.VISIBLE else View.GONE
                    )
                // The background and the label both come from item.finished, so they switch
                // together for finished and unfinished media.
                holder.itemView.findViewById<SadaTextView>(R.id.tvMediaFinishState)
                    .setBackgroundResource(
                        if (item.finished) R.drawable.shape_solid_bg_color_fourteen_3 else R.drawable.shape_solid_bg_color_thirteen_3
                    )
                holder.itemView.findViewById<SadaTextView>(R.id.tvMediaFinishState).setText(
                    if (item.finished) R.string.media_finished_text else R.string.media_not_finished_text
                )
                holder.itemView.findViewById<SadaTextView>(R.id.tvMediaName).setText(item.name)
                // The chip container is cleared before adding chips, because recycled holders
                // would otherwise keep the previous media's chips.
                holder.itemView.findViewById<FlowLayout>(R.id.flMediaTypeContainer).removeAllViews()
                item.typeName.split(",").forEach { typeName ->
                    val typeText =
                        SadaTextView(context)
                    typeText.setText(typeName)
                    typeText.setTextSize(9f)
                    typeText.setTextColor(typeText.context.getColorCompat(R.color.text_color_fourteen))
                    typeText.setBackgroundResource(R.drawable.shape_solid_bg_color_fifteen_3)
                    typeText.setPadding(
                        5f.dpToPx().toInt(), 3f.dpToPx().toInt(),
                        5f.dpToPx().toInt(), 3f.dpToPx().toInt()
                    )
                    holder.itemView.findViewById<FlowLayout>(R.id.flMediaTypeContainer)
                        .addView(
                            typeText
                        )
                }
                // The report record uses a fixed template label, the media id and its position in
                // the full media list as a string.
                holder.itemView.singleClick {
                    mediaClick.invoke(
                        item, TemplateReportData(
                            "模板2",
                            item.id,
                            mediaList.indexOf(item).toString()
                        )
                    )
                }
            }
        }
        helper.itemView.findViewById<RecyclerView>(R.id.rvMediaTurnList).setAdapter(adapter)
        // A single page has nothing to switch to, so the control shows only when there are at
        // least two pages.
        helper.itemView.findViewById<LinearLayout>(R.id.llChangeOnceContainer).setVisibility(
            if (item.totalTurnPageCount <= 1) View.GONE else View.VISIBLE
        )
        // Advance to the next page of four items, wrapping back to the first page
        helper.itemView.findViewById<LinearLayout>(R.id.llChangeOnceContainer).singleClick {
            // Given totalTurnPageCount 3, repeated taps move the index 0 → 1 → 2 → 0. The new
            // value is stored on the item before the slice is taken.
            item.currentTurnPageIndex =
                if (item.currentTurnPageIndex == item.totalTurnPageCount - 1) 0
                else item.currentTurnPageIndex + 1
            // The slice is computed with the same 4p to 4p + 4 bounds as the initial page, and
            // setList swaps it into the existing adapter in place of rebuilding it.
            adapter.setList(
                item.mediaList.subList(
                    item.currentTurnPageIndex * 4,
                    item.currentTurnPageIndex * 4 + 4
                )
            )
        }
    }


}
