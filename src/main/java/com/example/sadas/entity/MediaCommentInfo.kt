/*
 * Plain data holder for one comment's author, time, text and IP address.
 */
package com.example.sadas.entity

data class MediaCommentInfo(
    val userHeadPicUrl: String,
    val userNickname: String,
    val time: String,
    val content: String,
    val ipAddress: String
)
