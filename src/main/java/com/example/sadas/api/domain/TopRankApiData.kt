package com.example.sadas.api.domain

/**
 * Entries arrive as untyped JSON maps; RankViewModel reads their fields, UserViewModel only the count.
 */
data class TopRankApiData(
    val list: List<Any>?
)
