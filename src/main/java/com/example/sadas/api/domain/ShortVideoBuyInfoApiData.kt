/*
 * A nullable per-episode price, kept as a string, and the drama poster.
 */
package com.example.sadas.api.domain

data class ShortVideoBuyInfoApiData(
    val originalPrice: String?,//单集价格
    val dramaPoster: String?//剧目海报
)
