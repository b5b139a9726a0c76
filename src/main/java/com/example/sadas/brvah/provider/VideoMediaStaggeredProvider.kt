/*
 * Binds one staggered-grid video media card: the cover loads with 8dp rounded top corners, a
 * play-record strip appears only when its data exists, the count, name and description texts are
 * filled, and a click passes the media and a report record to the owner's callback.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isVisible

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.VideoMediaInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import kotlinx.android.synthetic.main.template_video_media_staggered.view.*

class VideoMediaStaggeredProvider(
    val videoMediaClick: (VideoMediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 7,
    override val layoutId: Int = R.layout.template_video_media_staggered,
) : BaseItemProvider<TemplateVideoMediaStaggered>() {
    override fun convert(helper: BaseViewHolder, item: TemplateVideoMediaStaggered) {
        helper.itemView.ivVideoMediaStaggeredImage.loadImage(
            item.videoMedia.imageUrl,
            ImageOptions().apply {
                topLeftRadius = 8F.dpToPx()
                topRightRadius = 8F.dpToPx()
            }
        )
        // Visibility is reassigned on every bind, so a recycled holder that showed the strip for
        // an earlier item hides it when this item lacks either value; an empty percent string
        // counts as missing.
        helper.itemView.llVideoPlayRecordContainer.isVisible =
            item.videoMedia.playRecordIndex != null && !item.videoMedia.playRecordPercent.isNullOrEmpty()
        // Reads back the flag just set, so the strip texts are filled only when both values exist.
        if (helper.itemView.llVideoPlayRecordContainer.isVisible) {
            helper.itemView.tvVideoPlayRecordIndexText.text =
                String.format(context.getStringCompat(R.string.sub_episode_index_text), item.videoMedia.playRecordIndex)
            helper.itemView.tvVideoPlayRecordPercentText.text = item.videoMedia.playRecordPercent
            helper.itemView.tvVideoPlayRecordPercentText.typeface = helper.itemView.tvVideoPlayRecordIndexText.typeface
        }
        // Finished items show the fixed finished text; otherwise the update count is formatted
        // into the count template.
        helper.itemView.tvVideoMediaStaggeredUpdateCount.text =
            if (item.videoMedia.finished) context.getStringCompat(R.string.media_finished_text) else
                String.format(context.getStringCompat(R.string.media_update_count_text), item.videoMedia.updateCount)
        helper.itemView.tvVideoMediaStaggeredName.text = item.videoMedia.name
        helper.itemView.tvVideoMediaStaggeredDesc.text = item.videoMedia.description
        // The report record carries a fixed source label, the media id and the item's position as
        // a string.
        helper.itemView.singleClick {
            videoMediaClick.invoke(
                item.videoMedia, TemplateReportData(
                    "短剧瀑布流",
                    item.videoMedia.id,
                    item.position.toString()
                )
            )
        }
    }
}
