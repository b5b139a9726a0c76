/*
 * A nullable per-episode price as a string, plus a description text.
 */
package com.example.sadas.api.domain

data class SubEpisodeMediaBuyInfoApiData(
    val subsetPrice: String?,//单集价格
    val description: String?
)
