/*
 * Binds one card with view type 0 for a single media entry. convert sizes the cover to the entry's
 * aspect ratio and picks the square or regular image URL. It toggles the VIP flag and the
 * play-record row, then fills the update, name and description texts. A click passes item.media
 * and report data to the mediaClick callback given in the constructor.
 */
package com.example.sadas.brvah.provider

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

class MediaStaggeredProvider(
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 0,
    override val layoutId: Int = R.layout.template_media_staggered
) : BaseItemProvider<TemplateMediaStaggered>() {

    override fun convert(helper: BaseViewHolder, item: TemplateMediaStaggered) {
        val ivMediaStaggeredImage = helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredImage)
        // The cast requires the image's parent to be a ConstraintLayout, and dimensionRatio takes
        // imageRatio as given, such as "16:9".
        ivMediaStaggeredImage.layoutParams =
            (ivMediaStaggeredImage.layoutParams as ConstraintLayout.LayoutParams).apply {
                dimensionRatio = item.media.imageRatio
            }
        // Only an exact "1:1" ratio selects squareImageUrl, while "16:9" falls back to imageUrl.
        // Only the top two corners are rounded.
        ivMediaStaggeredImage.loadImage(
            if (item.media.imageRatio == "1:1") item.media.squareImageUrl else item.media.imageUrl,
            ImageOptions().apply {
                topLeftRadius = 8f.dpToPx()
                topRightRadius = 8f.dpToPx()
            }
        )
        helper.itemView.findViewById<ImageView>(R.id.ivMediaStaggeredVipFlag).visibility =
            if (item.media.needVip) View.VISIBLE
            else View.GONE

        // The play-record row is shown only when the index is non-null and the percent text is
        // non-empty. Index 3 with percent "" stays hidden.
        helper.itemView.findViewById<LinearLayout>(R.id.llPlayRecordContainer).visibility =
            if ((item.media.playRecordIndex == null || item.media.playRecordPercent.isNullOrEmpty())) View.GONE
            else View.VISIBLE

        // This checks the visibility just set, so the texts are written only when the row is shown
        // and are left as they were otherwise.
        if (helper.itemView.findViewById<LinearLayout>(R.id.llPlayRecordContainer).visibility == View.VISIBLE) {
            val playRecordIndexTextView =
                helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordIndexText)

            playRecordIndexTextView.text =
                context.getStringCompat(R.string.sub_episode_index_text).format(
                    item.media.playRecordIndex
                )
            helper.itemView.findViewById<SadaTextView>(R.id.tvPlayRecordPercentText).apply {
                text = item.media.playRecordPercent
                // The percent text copies the index text's typeface so both parts match.
                typeface = playRecordIndexTextView.typeface
            }
        }

        // A finished entry shows the finished text. Otherwise updateCount is formatted into the
        // update-count template.
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaStaggeredUpdateCount).text =
            if (item.media.finished) context.getStringCompat(R.string.media_finished_text)
            else context.getStringCompat(R.string.media_update_count_text).format(item.media.updateCount)
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaStaggeredName).text =
            item.media.name
        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaStaggeredDesc).text =
            item.media.description
        // The reported position is item.position from the data model, not the adapter position.
        helper.itemView.singleClick {
            mediaClick(
                item.media,
                TemplateReportData("有声书瀑布流", item.media.id, item.position.toString())
            )
        }
    }
}
