/*
 * Binds one grid row of media types by installing a fresh inner adapter on the row's RecyclerView
 * each time, filled with a copy of the item's typeList. Each cell shows the type name and either a
 * bundled icon or a remote image. Tapping a cell passes the MediaTypeInfo to the listener supplied
 * by the owner, together with a TemplateReportData made of a fixed section label, the type id and
 * the cell's list position.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

/**
 * @desc :类型列表 按钮列表
 */
class MediaTypeGridProvider(
    private val mediaTypeClickListener: (MediaTypeInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 2,
    override val layoutId: Int = R.layout.template_media_type_grid
) : BaseItemProvider<TemplateMediaType>() {

    override fun convert(helper: BaseViewHolder, item: TemplateMediaType) {
        val typeList = item.typeList
        // The adapter gets its own list through toMutableList, while the click handler still reads
        // typeList to work out the position.
        helper.itemView.findViewById<RecyclerView>(R.id.rvMediaTypeGridList).adapter =
            object : BaseQuickAdapter<MediaTypeInfo, BaseViewHolder>(
                R.layout.item_media_type_grid,
                typeList.toMutableList()
            ) {
                override fun convert(holder: BaseViewHolder, item: MediaTypeInfo) {
                    holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeGridText).text = item.name
                    // Two reserved ids map to drawables shipped with the app. Every other id is
                    // treated as a server type, and its imageUrl is loaded with an oval
                    // placeholder.
                    when (item.id) {
                        "-1" -> {
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeGridImage)
                                .setImageResource(R.drawable.ic_media_type_all)
                        }
                        "-2" -> {
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeGridImage)
                                .setImageResource(R.drawable.ic_short_video_type)
                        }
                        else -> {
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeGridImage).loadImage(
                                item.imageUrl,
                                ImageOptions().apply {
                                    placeholder = R.drawable.shape_oval_bg_color_seventeen
                                }
                            )
                        }
                    }
                    holder.itemView.singleClick {
                        // The position comes from indexOf on typeList, so if entries are equal,
                        // each one reports the index of the first match.
                        mediaTypeClickListener(
                            item,
                            TemplateReportData(
                                "金刚区",
                                item.id,
                                typeList.indexOf(item).toString()
                            )
                        )
                    }
                }
            }
    }

}
