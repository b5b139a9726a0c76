/*
 * Carries one album episode's index entry: subset id and name, duration, play count, free and
 * purchase flags, and episode number.
 */
package com.example.sadas.api.domain

/**
 * Every field is nullable, so callers must handle each value being absent.
 */
data class MediaSubEpisodeIndexApiData(
    val albumSubSetId: String?,
    val albumSubsetName: String?,
    val duration: Long?,//时长
    val playCount: Int?,//播放数量
    val isFree: Boolean?,//是否是免费的
    val isBuy: Boolean?,//是否已经购买
    val sortNum: Int?//集数
)
