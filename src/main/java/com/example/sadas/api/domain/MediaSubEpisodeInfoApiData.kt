package com.example.sadas.api.domain

/**
 * Every field may be null; a null bannerPosters is distinct from an empty list, and posters is one
 * String.
 */
data class MediaSubEpisodeInfoApiData(
    val id: String?,//子集id
    val albumName: String?,//专辑名
    val description: String?,//描述
    val albumSubsetName: String?,//名称
    val albumSubsetAudioUrl: String?,//音频地址
    val albumSubsetContent: String?,//文本内容
    val duration: Long?,//时长
    val posters: String?,//封面
    val isCollect: Boolean?,//是否收藏
    val updateRule: String?,//更新规则
    val isLike: Boolean?,//是否点赞
    val likeCount: Int?,//点赞数量
    val playCount: Int?,//播放量
    val sortNum:Int?,//集数
    val bannerPosters:List<String>?,//专辑中多个资源的专辑图片url
    val vip:Boolean?,//是否是vip
    val shareUrl:String?//分享的地址
)
