/*
 * Purchase info for a drama: per-episode price as text, and its poster.
 */
package com.example.sadas.entity

data class ShortVideoBuyInfo(
    val perEpisodePrice: String, // 单集价格，两位小数
    val videoPoster: String // 剧目海报
)
