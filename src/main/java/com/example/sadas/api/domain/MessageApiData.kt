/*
 * One message's id, creation time, title and content, with every field nullable.
 */
package com.example.sadas.api.domain

data class MessageApiData(
    val id: String?,
    val createTime: String?,
    val messageTitle: String?,
    val messageContent: String?
)
