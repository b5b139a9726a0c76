/*
 * Binds a short video carousel row. A BannerViewPager shows each entry's rounded cover with the
 * neighbouring pages revealed at the sides, while a blurred background image and a name label
 * follow whichever page is selected. The banner adapter binds the covers and forwards taps with
 * report data. A page change callback maps the banner's page position back to a list index with
 * BannerUtils.getRealPosition before reading shortVideoMediaList. The callback is also run once by
 * hand after registering, so the background is filled before any swipe.
 */
package com.example.sadas.brvah.provider

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.VideoMediaInfo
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

class ShortVideoSlideRecommendProvider(
    val videoMediaClick: (VideoMediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 8,
    override val layoutId: Int = R.layout.template_short_video_slide_recommend
) : BaseItemProvider<TemplateShortVideoSlideRecommend>() {

    override fun convert(helper: BaseViewHolder, item: TemplateShortVideoSlideRecommend) {
        helper.getView<BannerViewPager<VideoMediaInfo>>(R.id.bvpShortVideoSlideRecommendBanner).apply {
            // The reveal width is 31.5% of the screen width. For example, a 1080 px screen gives
            // (1080 * 0.315).toInt() = 340 px of neighbouring pages visible.
            setRevealWidth((this@ShortVideoSlideRecommendProvider.context.getScreenWidth() * 0.315F).toInt())
            setPageTransformer(MediaSlideRecommendTransformer())
            setAdapter(object : BaseBannerAdapter<VideoMediaInfo>() {

                override fun bindData(
                    holder: com.zhpan.bannerview.BaseViewHolder<VideoMediaInfo>,
                    data: VideoMediaInfo,
                    position: Int,
                    pageSize: Int
                ) {
                    holder.itemView.findViewById<ImageView>(R.id.ivBannerImage).loadImage(
                        data.imageUrl,
                        ImageOptions().apply {
                            // An 8 dp radius is converted to pixels and truncated to an Int.
                            cornersRadius = 8F.dpToPx().toInt()
                        }
                    )
                    holder.itemView.singleClick {
                        // The banner's position is reduced to a list index with getRealPosition,
                        // so the report carries the entry's place in shortVideoMediaList and not
                        // the banner's page number.
                        videoMediaClick(
                            data, TemplateReportData(
                                "短剧模板4",
                                data.id,
                                BannerUtils.getRealPosition(position, item.shortVideoMediaList.size).toString()
                            )
                        )
                    }
                }

                override fun getLayoutId(viewType: Int): Int = R.layout.item_media_slide_recommend

            })
            // The adapter and transformer are configured first, and then create receives the list
            // to display.
            create(item.shortVideoMediaList)

            val callback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // getOrNull avoids a crash when the list is empty or the index is out of
                    // range. In that case the image load receives null and the name text is set to
                    // null.
                    val currentPosition = BannerUtils.getRealPosition(position, item.shortVideoMediaList.size)
                    helper.itemView.findViewById<ImageView>(R.id.ivCurrentShortVideoBlurImage)
                        .loadImage(
                            item.shortVideoMediaList.getOrNull(currentPosition)?.imageUrl,
                            ImageOptions().apply { blur = true }
                        )
                    helper.itemView.findViewById<SadaTextView>(R.id.tvCurrentShortVideoName).text = item.shortVideoMediaList.getOrNull(currentPosition)?.name
                }
            }
            registerOnPageChangeCallback(callback)
            // fill the blurred cover and name for the first page right away
            callback.onPageSelected(0)
        }
        helper.itemView.findViewById<ImageView>(R.id.ivCurrentShortVideoBlurImage).apply {
            // The rounded outline clips the blurred image to 8 dp corners, matching the radius of
            // the covers. The outline is computed from the view's current width and height, so it
            // follows the laid-out size.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, 8F.dpToPx())
                }
            }
        }
        helper.itemView.findViewById<SadaTextView>(R.id.tvShortVideoSlideRecommendTitle).text = item.shortVideoSlideRecommendTitle
    }
}
