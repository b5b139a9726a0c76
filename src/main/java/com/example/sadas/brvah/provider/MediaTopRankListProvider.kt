/*
 * Renders a ranking template as a horizontal-style list of rank groups, each group holding its own
 * nested list of media entries. On every bind, convert builds a fresh outer adapter from
 * item.topRankList. That adapter builds an inner adapter per group from the group's mediaList.
 * Each media cell shows an image, a rank badge, the name, the play count and type chips, and a tap
 * passes the media with a report record to mediaClick. Once the adapter is set, the outer list is
 * moved to its final group.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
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
 * Registered for view type 4 by default; mediaClick is the single callback that receives each
 * tapped media together with the report data built for it.
 */
class MediaTopRankListProvider(
    val mediaClick: (mediaInfo: MediaInfo, reportData: TemplateReportData) -> Unit,
    override val itemViewType: Int = 4,
    override val layoutId: Int = R.layout.template_media_top_rank_list
) :
    BaseItemProvider<TemplateTopRankList>() {

    /**
     * Both adapter levels are created anew on each bind instead of being updated, so the nested
     * lists reflect whatever topRankList the bound item currently holds.
     */
    override fun convert(helper: BaseViewHolder, item: TemplateTopRankList) {
        helper.itemView.findViewById<RecyclerView>(R.id.rvTopRankList)
            .setAdapter(object : BaseQuickAdapter<TemplateTopRank, BaseViewHolder>(
                R.layout.item_media_top_rank_list,
                item.topRankList.toMutableList()
            ) {
                override fun convert(holder: BaseViewHolder, item: TemplateTopRank) {
                    // Captured before the inner adapter because its convert parameter is also
                    // called item and shadows this group; the click handler needs the group's list
                    // to compute the media's position.
                    val mediaList = item.mediaList
                    holder.itemView.findViewById<SadaTextView>(R.id.tvTopRankTitle)
                        .setText(item.topRankTitle)
                    holder.itemView.findViewById<RecyclerView>(R.id.rvTopRank)
                        .setAdapter(object : BaseQuickAdapter<MediaInfo, BaseViewHolder>(
                            R.layout.item_media_top_rank,
                            item.mediaList.toMutableList()
                        ) {
                            // Inside this adapter, data is the current group's media list, and
                            // item is one media entry.
                            override fun convert(holder: BaseViewHolder, item: MediaInfo) {
                                holder.itemView.findViewById<ImageView>(R.id.ivMediaTopRankImage)
                                    .loadImage(item.imageUrl, ImageOptions().apply {
                                        setCornersRadius(8f.dpToPx().toInt())
                                    })
                                holder.itemView.findViewById<ImageView>(R.id.ivRankFlag)
                                    .setImageResource(when (data.indexOf(item)) {
                                        0 -> R.drawable.ic_rank_1
                                        1 -> R.drawable.ic_rank_2
                                        2 -> R.drawable.ic_rank_3
                                        3 -> R.drawable.ic_rank_4
                                        else -> R.drawable.ic_rank_5
                                    })
                                holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTopRankName)
                                    .setText(item.name)
                                holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTopRankPlayCount)
                                    .setText(item.playCount.toString())
                                // Holders are recycled between media, so the chip container must
                                // be emptied first or chips from a previously bound media would
                                // pile up.
                                holder.itemView.findViewById<FlowLayout>(R.id.flMediaTopRankType)
                                    .removeAllViews()
                                // One chip per comma-separated piece: "a,b" gives two chips, while
                                // a string with no comma gives a single chip holding the whole
                                // text.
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
                                    holder.itemView.findViewById<FlowLayout>(R.id.flMediaTopRankType)
                                        .addView(typeText)
                                }
                                // The report record carries a fixed template label, the media id
                                // and the media's index within its group as a string, so the first
                                // media reports "0".
                                holder.itemView.singleClick {
                                    mediaClick.invoke(
                                        item, TemplateReportData(
                                            "精选排行榜模板",
                                            item.id,
                                            mediaList.indexOf(item).toString()
                                        )
                                    )
                                }
                            }
                        })
                }
            })
        // Index size - 1 is the last group, so this runs after the adapter is attached and brings
        // that group into view.
        helper.itemView.findViewById<RecyclerView>(R.id.rvTopRankList)
            .scrollToPosition(item.topRankList.size - 1)
    }
}
