/*
 * Immutable record for one drama subset's video: URLs, dimensions, duration, like and free flags,
 * and index alongside totalCount, all nullable.
 */
package com.example.sadas.api.domain

data class VideoInfoApiData(
    val dramaId: String?,
    val dramaSubsetId: String?,
    val videoUrl: String?,
    val dramaSubsetName: String?,
    val description: String?,
    val subsetPosterUrl: String?,
    val width: Int?,
    val height: Int?,
    val duration: Int?,
    val isLike: Boolean?,
    val likeCount: Int?,
    val isFree: Boolean?,
    val shareUrl: String?,
    val subsetIndex: Int?,
    val totalCount: Int?
)
