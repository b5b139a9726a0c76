/*
 * Binds the top banner row. It sizes the indicator, installs an adapter that renders each
 * MediaInfo as an image page with a VIP badge, and forwards taps to mediaClick with report data.
 * It also broadcasts the current page's background color over Bus, first for the initial item and
 * then on every page selection. Adapter and callback are set before create(), which receives the
 * page list last.
 */
package com.example.sadas.brvah.provider

import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.MediaInfo
import com.example.sadas.ext.singleClick
import com.example.sadas.report_data.entity.TemplateReportData
import com.example.sadas.utils.BANNER_COLOR_CHANGE
import com.example.sadas.utils.Bus
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.utils.ImageOptions
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.utils.BannerUtils

class MediaBannerProvider(
    val mediaClick: (MediaInfo, TemplateReportData) -> Unit,
    override val itemViewType: Int = 1,
    override val layoutId: Int = R.layout.template_media_banner
) : BaseItemProvider<TemplateMediaBanner>() {

    override fun convert(helper: BaseViewHolder, item: TemplateMediaBanner) {

        val bvpTopBanner = helper.getView<BannerViewPager<MediaInfo>>(R.id.bvpMediaBanner)

        // Indicator slider widths and the gap are given in dp and converted to pixels for the
        // banner library.
        bvpTopBanner.setIndicatorSliderWidth(5f.dpToPx().toInt(), 12f.dpToPx().toInt())
        bvpTopBanner.setIndicatorSliderGap(4f.dpToPx().toInt())
        bvpTopBanner.setAdapter(object : BaseBannerAdapter<MediaInfo>() {

            override fun getLayoutId(viewType: Int): Int = R.layout.item_media_banner

            override fun bindData(
                holder: com.zhpan.bannerview.BaseViewHolder<MediaInfo>,
                data: MediaInfo,
                position: Int,
                pageSize: Int
            ) {
                holder.itemView.findViewById<ImageView>(R.id.ivBannerImage)
                    .loadImage(data.imageUrl, ImageOptions())

                // The VIP badge is visible exactly when needVip is true.
                holder.itemView.findViewById<ImageView>(R.id.ivVipFlag).isVisible = data.needVip

                // getRealPosition converts the pager position into an index within mediaList's
                // size, so the reported position refers to the list item.
                holder.itemView.findViewById<ImageView>(R.id.ivBannerImage).singleClick {
                    mediaClick.invoke(
                        data, TemplateReportData(
                            "模板1",
                            data.id,
                            BannerUtils.getRealPosition(position, item.mediaList.size).toString()
                        )
                    )
                }
            }
        })

        // Posts the first item's color before any page is selected; an empty list posts an empty
        // string.
        Bus.post(BANNER_COLOR_CHANGE, item.mediaList.firstOrNull()?.bgColorString ?: "")
        // Keeps the banner background color in sync with the visible page
        bvpTopBanner.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // An out-of-range position yields null from getOrNull, so an empty string is
                // posted instead.
                Bus.post(BANNER_COLOR_CHANGE, item.mediaList.getOrNull(position)?.bgColorString ?: "")
            }
        })
        bvpTopBanner.create(item.mediaList)
    }
}
