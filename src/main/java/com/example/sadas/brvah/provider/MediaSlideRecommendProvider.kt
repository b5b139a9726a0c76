/*
 * Binds a row with view type 6 that shows a BannerViewPager carousel of MediaInfo pages above a
 * header describing the selected page. convert sets the banner's reveal width and page
 * transformer. It also sets an inner adapter that loads each page's rounded image and passes
 * clicks to mediaClick with report data. The pages are then built from item.mediaList. A
 * page-change callback reads the same list to refresh the blurred background, the name and the
 * type tags, and is called once by hand for position 0.
 */
package com.example.sadas.brvah.provider

import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getScreenWidth
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.transformer.MediaSlideRecommendTransformer
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.utils.BannerUtils

/**
 *  模板4
 */
class MediaSlideRecommendProvider(
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 6,
    override val layoutId: Int = R.layout.template_media_slide_recommend
) :
    BaseItemProvider<TemplateMediaSlideRecommend>() {

    override fun convert(helper: BaseViewHolder, item: TemplateMediaSlideRecommend) {
        val mediaSlideRecommendBanner =
            helper.getView<BannerViewPager<MediaInfo>>(R.id.bvpMediaSlideRecommendBanner)
        // The reveal width is 31.5% of the screen width, truncated to whole pixels. On a 1080 px
        // wide screen that is 340 px (1080 × 0.315 = 340.2).
        mediaSlideRecommendBanner.setRevealWidth((context.getScreenWidth() * 0.315f).toInt())
        mediaSlideRecommendBanner.setPageTransformer(MediaSlideRecommendTransformer())
        mediaSlideRecommendBanner.setAdapter(object : BaseBannerAdapter<MediaInfo>() {
            override fun bindData(
                holder: com.zhpan.bannerview.BaseViewHolder<MediaInfo>,
                data: MediaInfo,
                position: Int,
                pageSize: Int
            ) {
                holder.itemView.findViewById<ImageView>(R.id.ivBannerImage).loadImage(
                    data.imageUrl,
                    ImageOptions().apply { cornersRadius = 8f.dpToPx().toInt() }
                )
                // The reported position is not the raw pager position. BannerUtils.getRealPosition
                // maps it to an index inside mediaList, and that index is sent as a string with
                // the media id.
                holder.itemView.singleClick {
                    mediaClick(
                        data,
                        TemplateReportData(
                            "模板4", data.id, BannerUtils.getRealPosition(
                                position,
                                item.mediaList.size
                            ).toString()
                        )
                    )
                }
            }

            override fun getLayoutId(viewType: Int): Int {
                return R.layout.item_media_slide_recommend
            }

        })
        // Pages are built only here, after the adapter and transformer are set, from
        // item.mediaList.
        mediaSlideRecommendBanner.create(item.mediaList)

        val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Every lookup below uses getOrNull, so an index outside mediaList gives a null
                // image URL and name and adds no tags instead of throwing.
                val realPosition = BannerUtils.getRealPosition(position, item.mediaList.size)
                helper.itemView.findViewById<ImageView>(R.id.ivCurrentMediaBlurImage).loadImage(
                    item.mediaList.getOrNull(realPosition)?.imageUrl,
                    ImageOptions().apply { blur = true }
                )
                helper.itemView.findViewById<SadaTextView>(R.id.tvCurrentMediaName).text =
                    item.mediaList.getOrNull(realPosition)?.name
                // Tags from the previously selected page are cleared first. Without this, each
                // selection would add its tags after the old ones.
                helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType)
                    .removeAllViews()
                // typeName is split on commas, with one tag per piece: "A,B" makes two tags. An
                // empty string still gives one empty piece, so it makes one empty tag.
                item.mediaList.getOrNull(realPosition)?.typeName?.split(",")?.forEach {
                    val tag = SadaTextView(context)
                    tag.text = it
                    tag.textSize = 9f
                    tag.setTextColor(tag.context.getColorCompat(R.color.text_color_three))
                    tag.setBackgroundResource(R.drawable.shape_solid_bg_color_twenty_six_3)
                    tag.setPadding(
                        5f.dpToPx().toInt(),
                        3f.dpToPx().toInt(),
                        5f.dpToPx().toInt(),
                        3f.dpToPx().toInt()
                    )
                    helper.itemView.findViewById<LinearLayout>(R.id.llCurrentMediaType).addView(
                        tag,
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            leftMargin = 8f.dpToPx().toInt()
                        }
                    )
                }
            }
        }
        mediaSlideRecommendBanner.registerOnPageChangeCallback(onPageChangeCallback)
        // Calling onPageSelected(0) directly fills the header for the first page without waiting
        // for a selection event.
        onPageChangeCallback.onPageSelected(0)
        // clipToOutline must be on for the outline below to clip the image's drawing to the
        // rounded rectangle.
        helper.itemView.findViewById<ImageView>(R.id.ivCurrentMediaBlurImage).clipToOutline = true;
        helper.itemView.findViewById<ImageView>(R.id.ivCurrentMediaBlurImage)
            .setOutlineProvider(object : ViewOutlineProvider() {
                // Rounded clip for the blurred background image
                override fun getOutline(view: View, outline: Outline) {
                    // The outline uses the view's size at the moment it is computed, with an 8 dp
                    // radius converted to pixels.
                    outline.setRoundRect(0, 0, view.width, view.height, 8f.dpToPx())
                }
            })

        helper.itemView.findViewById<SadaTextView>(R.id.tvMediaSlideRecommendTitle).text =
            item.mediaSlideRecommendTitle;

    }
}
