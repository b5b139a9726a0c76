// Stand-in for BannerViewPager (not served here): the pages' adapter. With more than one item the pages loop:
// the pager gets LOOP rounds of the data and starts in the middle.
package com.zhpan.bannerview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zhpan.bannerview.utils.BannerUtils

open class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView)

abstract class BaseBannerAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {
    private val items = ArrayList<T>()

    val listSize get() = items.size

    abstract fun bindData(holder: BaseViewHolder<T>, data: T, position: Int, pageSize: Int)

    abstract fun getLayoutId(viewType: Int): Int

    fun setData(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = if (items.size > 1) items.size * LOOP else items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        val view = LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
        // ViewPager2 pages must fill the pager
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        val real = BannerUtils.getRealPosition(position, items.size)
        bindData(holder, items[real], real, items.size)
    }

    companion object {
        const val LOOP = 500
    }
}
