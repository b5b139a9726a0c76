/*
 * Plain data for one message: id, creation time, title and content.
 */
package com.example.sadas.entity

data class MessageInfo(
    val id: String,
    val createTime: String,
    val title: String,
    val content: String
)
