/*
 * Binds VipPackageInfo rows in a package picker. vipType equal to "soundBook" selects one
 * background and text colour set, and any other value selects the other. The row's selected state
 * follows item.isSelected. The discount badge and the per-day price tip are never shown together.
 * Clicks report the bound item through onVipPackageClickListener.
 */
package com.example.sadas.brvah.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.example.sadas.R
import com.example.sadas.entity.VipPackageInfo
import com.example.sadas.ext.getColorCompat
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.singleClick
import com.example.sadas.typeface.SADA_NUMBER_TYPEFACE
import com.example.sadas.view.SadaTextView

class VipPackageAdapter(
    private val vipType: String
) : BaseQuickAdapter<VipPackageInfo, BaseViewHolder>(R.layout.item_vip_package) {

    override fun convert(holder: BaseViewHolder, item: VipPackageInfo) {
        // Background and isSelected are set on every bind, so a recycled row never keeps an
        // earlier item's look; the selector drawable picks its state from isSelected.
        holder.getView<ConstraintLayout>(R.id.clRoot).apply {
            setBackgroundResource(
                if (vipType == "soundBook") R.drawable.selector_bg_vip_package else R.drawable.selector_bg_short_video_package
            )

            isSelected = item.isSelected
        }

        // The first getView fixes the array type as TextView, so the other calls infer TextView
        // too.
        arrayOf(
            holder.getView<TextView>(R.id.tvVipPackageDesc),
            holder.getView(R.id.tvMoneyUnit),
            holder.getView(R.id.tvVipMoney),
            holder.getView(R.id.tvVipDayCount),
        ).forEach {
            it.setTextColor(
                context.getColorCompat(
                    if (vipType == "soundBook")
                        R.color.text_color_twenty_two
                    else R.color.text_color_twenty_nine
                )
            )
        }

        // Example: discountInTime true with perDayMoney "0.5" hides the badge and shows the tip
        // instead; with perDayMoney "" the badge shows.
        holder.getView<ImageView>(R.id.ivDiscountInTime).visibility =
            if (item.discountInTime && item.perDayMoney.isEmpty()) View.VISIBLE else View.GONE

        holder.getView<SadaTextView>(R.id.tvVipTip).run {
            visibility = if (item.perDayMoney.isNotEmpty()) View.VISIBLE else View.GONE
            // The text is formatted even when the tip is hidden, so an empty perDayMoney is still
            // passed to the format string.
            text = String.format(
                this.context.getStringCompat(R.string.how_much_money_per_day_text),
                item.perDayMoney
            )
        }

        holder.getView<SadaTextView>(R.id.tvVipPackageDesc).run {
            text = item.description
        }

        holder.getView<TextView>(R.id.tvVipMoney).run {
            typeface = SADA_NUMBER_TYPEFACE
            text = item.money
        }

        holder.getView<SadaTextView>(R.id.tvVipDayCount).run {
            // The day count is placed into the how_much_day_text format string.
            text = String.format(
                this@VipPackageAdapter.context.getStringCompat(R.string.how_much_day_text),
                item.buyVipDayCount
            )
        }

        // Set again on every bind, so the lambda captures the item currently shown in this
        // recycled row.
        holder.itemView.singleClick {
            onVipPackageClickListener?.invoke(item)
        }
    }

    /**
     * While null, row clicks are ignored.
     */
    var onVipPackageClickListener: ((item: VipPackageInfo) -> Unit)? = null

}
