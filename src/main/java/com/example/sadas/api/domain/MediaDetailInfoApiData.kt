package com.example.sadas.api.domain

/**
 * All fields are nullable; bannerPosters may be null as well as empty, so check both.
 */
data class MediaDetailInfoApiData(
    val id: String?, // 详情Id
    val albumName: String?, // 系列名称
    val description: String?, // 描述
    val tagNames: String?, // 类型
    val posterUrl: String?, // 封面链接
    val vip: Boolean?, // 是否是vip
    val playCount: Int?, // 播放数
    val ranking: Int?, // 排行
    val updateRule: String?, // 更新规则
    val isCollect: Boolean?, // 用户是否收藏
    val bannerPosters: List<String>? // 横幅海报列表
)
