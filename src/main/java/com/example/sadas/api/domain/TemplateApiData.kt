/*
 * Holds a template's id and name with separate nullable media and video lists.
 */
package com.example.sadas.api.domain

data class TemplateApiData(
    val id: String?,
    val templateName: String?,
    val dataList: List<MediaInfoApiData>?,
    val videoDataList: List<VideoMediaInfoApiData>?
)
