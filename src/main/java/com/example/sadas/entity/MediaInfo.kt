/*
 * Holds one media item's display text, image links, access flag, counts and optional last-play
 * record as a plain value class.
 */
package com.example.sadas.entity

/**
 * imageRatio is the only var, so changing it alters equals and hashCode; both play-record fields
 * may be null.
 */
data class MediaInfo(
    val id: String,
    val name: String,
    val finished: Boolean,
    val description: String,
    val typeName: String,
    val imageUrl: String,
    val squareImageUrl: String,
    val needVip: Boolean,
    val playCount: Int,
    val updateCount: Int,
    var imageRatio: String,
    val playRecordIndex: Int?,
    val playRecordPercent: String?,
    val bgColorString: String
)
