package com.example.sadas.entity

/**
 * isSelected is the only mutable field; the price is held as a string.
 */
data class SubEpisodeMediaBuyInfo(
    val money: String, // 单集价格
    val description: String,
    var isSelected: Boolean
)
