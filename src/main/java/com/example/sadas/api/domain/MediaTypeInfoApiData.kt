/*
 * Immutable value holder for a media type's id, tag name and cover.
 */
package com.example.sadas.api.domain

data class MediaTypeInfoApiData(
    val id: String?,
    val tagName: String?,
    val tagCover: String?
)
