package com.example.sadas.entity

/**
 * isSelected defaults to false and counts toward equals, so selection changes equality.
 */
data class MediaTypeInfo(
    val id: String, // 媒体类型id
    val name: String, // 媒体类型名称
    val imageUrl: String, // 媒体类型图片地址
    var isSelected: Boolean = false // 是否被选中
)
