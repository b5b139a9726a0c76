/*
 * Holds one media item's details, where isCollect is var so its collected state can change in
 * place.
 */
package com.example.sadas.entity

data class MediaDetailInfo(
    val id: String,
    val name: String,
    val imageUrl: String,
    val needVip: Boolean,
    val playCount: Int,
    val typeName: String,
    val rank: Int,
    val updateRule: String,
    var isCollect: Boolean,
    val description: String,
    val descriptionImageList: List<String>
)
