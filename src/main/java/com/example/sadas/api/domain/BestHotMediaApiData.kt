/*
 * The nullable id, name and cover image of one hot media entry.
 */
package com.example.sadas.api.domain

data class BestHotMediaApiData(
    val id: String?,
    val name: String?,
    val poster: String?//封面
)
