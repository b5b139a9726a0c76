package com.example.sadas.entity

import com.example.sadas.room.table.MediaPlayRecordEntity

/**
 * playCount, likeCount, liked and collected are mutable and take part in the generated equals and
 * hashCode, so changing them alters identity inside hash-based collections.
 */
data class MediaSubEpisodeInfo(
    val id: String, // 剧集id
    val index: Int, // 剧集index
    val name: String, // 剧集名称
    val imageUrlList: List<String>, // 剧集封面
    var playCount: Int, // 剧集播放量
    var likeCount: Int, // 剧集喜欢数
    var liked: Boolean, // 是否点赞
    var collected: Boolean, // 是否收藏
    val duration: Long, // 剧集时长
    val audioUrl: String, // 音频地址
    val content: String, // 剧集描述

    val mediaName: String, // 媒体名称
    val mediaImageUrl: String, // 媒体图片地址
    val mediaDesc: String, // 媒体描述
    val mediaUpdateRule: String, // 更新规则
    val shareUrl: String, // 分享链接
    val needVip: Boolean, // 是否需要VIP
    val mediaPlayRecordEntity: MediaPlayRecordEntity // 播放记录
)
