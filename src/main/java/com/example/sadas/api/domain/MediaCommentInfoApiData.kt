package com.example.sadas.api.domain

/**
 * All fields are nullable, so a comment may lack any of them, content included.
 */
data class MediaCommentInfoApiData(
    val avatar: String?, // 评论者头像
    val content: String?, // 评论内容
    val createTime: String?, // 评论创建时间
    val nickName: String?, // 评论者昵称
    val ipAddr: String? // 评论者IP地址
)
