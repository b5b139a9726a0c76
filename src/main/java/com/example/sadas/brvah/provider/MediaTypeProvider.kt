/*
 * Binds a row of media type buttons in the same way as MediaTypeGridProvider, but with its own
 * layout ids and reserved entries. Each bind attaches a new inner adapter, holding a copy of
 * typeList, to the row's RecyclerView. Three reserved ids get a localized label and a bundled
 * icon, while every other entry uses its own name and remote image. Taps go to the supplied
 * listener together with report data: a fixed section label, the id and the position in typeList.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaTypeInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

/**
 * This class shares the default itemViewType 2 with MediaTypeGridProvider, and both take
 * TemplateMediaType, so a host adapter that uses both must pass in distinct values.
 */
class MediaTypeProvider(
    private val mediaTypeClickListener: (MediaTypeInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 2,
    override val layoutId: Int = R.layout.template_media_type
) : BaseItemProvider<TemplateMediaType>() {

    override fun convert(helper: BaseViewHolder, item: TemplateMediaType) {
        val typeList = item.typeList
        helper.itemView.findViewById<RecyclerView>(R.id.rvMediaTypeList).adapter =
            object : BaseQuickAdapter<MediaTypeInfo, BaseViewHolder>(
                R.layout.item_media_type,
                typeList.toMutableList()
            ) {
                override fun convert(holder: BaseViewHolder, item: MediaTypeInfo) {
                    // Every branch sets both the text and the image because cells are recycled. A
                    // branch that skipped either one would leave the previous cell's content
                    // showing.
                    when (item.id) {
                        "-10021" -> {
                            // Inside the anonymous adapter, context resolves to the inner
                            // adapter's context, which is used to read the string resource.
                            holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text = context.getStringCompat(R.string.discover_text)
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage)
                                .setImageResource(R.drawable.ic_found)
                        }
                        "-10022" -> {
                            holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text = context.getStringCompat(R.string.top_rank_list_text)
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage)
                                .setImageResource(R.drawable.ic_rank)
                        }
                        "-10023" -> {
                            holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text = context.getStringCompat(R.string.short_video_text)
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage)
                                .setImageResource(R.drawable.ic_short_video_type)
                        }
                        else -> {
                            holder.itemView.findViewById<SadaTextView>(R.id.tvMediaTypeText).text = item.name
                            holder.itemView.findViewById<ImageView>(R.id.ivMediaTypeImage).loadImage(
                                item.imageUrl,
                                ImageOptions().apply {
                                    placeholder = R.drawable.shape_oval_bg_color_seventeen
                                }
                            )
                        }
                    }
                    holder.itemView.singleClick {
                        // The position is found with indexOf on typeList, so equal entries all
                        // report the index of the first match.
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
