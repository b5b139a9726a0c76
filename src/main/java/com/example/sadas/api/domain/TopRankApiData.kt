package com.example.sadas.api.domain

/**
 * Only the number of ranked entries is read.
 */
data class TopRankApiData(
    val list: List<Any>?
)
