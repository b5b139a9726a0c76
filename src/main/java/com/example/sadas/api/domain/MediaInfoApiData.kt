package com.example.sadas.api.domain

/**
 * Every field is nullable, so readers must handle absence; percentage holds playback progress as
 * text, not a number.
 */
data class MediaInfoApiData(
    val id: String?,//id
    val albumId: String?,//专辑id
    val albumName: String?,//专辑名
    val endStatus: Int?, //完结状态
    val description: String?,//描述
    val tagNames: String?,//标签
    val posterUrl: String?,//专辑图片url
    val squarePosterUrl:String?,//方形的专辑图片url
    val vip: Boolean?,//是否vip专享
    val playCount: Int?,//播放量
    val updateCount: Int?,//更新个数
    val currentNum: Int?,//当前播放序号
    val percentage: String?,//当前播放进度
    val color: String?//专辑背景颜色
)
