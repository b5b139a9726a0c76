/*
 * Binds one recommendation block in a multi-type list: it sets the block title, picks a background
 * drawable from recommendType, and fills a nested RecyclerView with one card per MediaInfo. Each
 * card shows the image, name, description, first type name and update status. A tap on a card
 * passes that media and a TemplateReportData to the mediaClick callback supplied by the host. The
 * report label and the background come from the same recommendType mapping.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.ImageOptions
import com.example.sadas.view.SadaTextView

/**
 * Registers as view type 5 unless the host passes another value; the host owns mediaClick and
 * decides what a card tap does.
 */
class MediaAlbumRecommendListProvider(
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 5,
    override val layoutId: Int = R.layout.template_media_album_recommend_list
) : BaseItemProvider<TemplateAlbumRecommend>() {

    override fun convert(helper: BaseViewHolder, item: TemplateAlbumRecommend) {

        helper.itemView.findViewById<SadaTextView>(R.id.tvAlbumRecommendTitle).text =
            item.recommendTitle

        val recommendType = item.recommendType

        // Type 7 gives background 1, type 8 gives background 3, and any other value gives
        // background 2. The click handler below builds the template number from the same mapping,
        // so change both together.
        helper.itemView.findViewById<ConstraintLayout>(R.id.clRecommendContent).setBackgroundResource(
            when (recommendType) {
                7 -> R.drawable.bg_album_recommend_1
                8 -> R.drawable.bg_album_recommend_3
                else -> R.drawable.bg_album_recommend_2
            }
        )

        val mediaList = item.mediaList

        helper.itemView.findViewById<RecyclerView>(R.id.rvAlbumRecommendMediaList).run {

            // A fresh adapter is built on every bind from a mutable copy of mediaList, so a
            // recycled row never keeps the previous item's cards.
            adapter = object : BaseQuickAdapter<MediaInfo, BaseViewHolder>(
                R.layout.item_media_album_recommend,
                item.mediaList.toMutableList()
            ) {
                override fun convert(holder: BaseViewHolder, info: MediaInfo) {

                    holder.itemView.findViewById<ImageView>(R.id.ivMediaAlbumRecommendImage)
                        .loadImage(info.imageUrl, ImageOptions().apply {
                            cornersRadius = 15f.dpToPx().toInt()
                        })

                    holder.itemView.findViewById<SadaTextView>(R.id.tvMediaAlbumRecommendName).text =
                        info.name

                    holder.itemView.findViewById<SadaTextView>(R.id.tvMediaAlbumRecommendDesc)
                        .text = info.description

                    // For a comma-separated typeName such as "Drama,Comedy", only "Drama" is
                    // shown.
                    holder.itemView.findViewById<SadaTextView>(R.id.tvMediaAlbumRecommendType).text =
                        info.typeName.split(",").getOrNull(0)

                    // Finished media show a fixed string; otherwise updateCount is formatted into
                    // the placeholder of the update-count string, so 12 fills in 12.
                    holder.itemView.findViewById<SadaTextView>(R.id.tvMediaAlbumRecommendUpdateCount).text =
                        if (info.finished) {
                            context.getStringCompat(R.string.media_finished_text)
                        } else {
                            context.getStringCompat(R.string.media_update_count_text)
                                .format(info.updateCount)
                        }

                    // recommendType 8 yields the label "模板3-3". indexOf returns the first equal
                    // entry, so duplicate entries report the earlier position.
                    holder.itemView.singleClick {
                        mediaClick.invoke(
                            info,
                            TemplateReportData(
                                "模板3-${
                                    when (recommendType) {
                                        7 -> 1
                                        8 -> 3
                                        else -> 2
                                    }
                                }",
                                info.id,
                                mediaList.indexOf(info).toString()
                            )
                        )
                    }
                }
            }
        }
    }
}
