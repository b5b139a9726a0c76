// Stand-in for BannerViewPager (not served here): maps a looping page position to the index in the data.
package com.zhpan.bannerview.utils

object BannerUtils {
    fun getRealPosition(position: Int, pageSize: Int): Int = if (pageSize <= 0) 0 else position % pageSize
}
