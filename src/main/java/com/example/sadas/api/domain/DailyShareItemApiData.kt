/*
 * Carries one daily share item's text, media links, duration and like data; every field is
 * nullable.
 */
package com.example.sadas.api.domain

data class DailyShareItemApiData(
    val id: String?,
    val content: String?,
    val time: String?,
    val posterUrl: String?,
    val duration: Long?,
    val isLike: Boolean?,
    val audioUrl: String?,
    val resourceName: String?,
    val likeCount: Int?,
    val shareUrl: String?
)
