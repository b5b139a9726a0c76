/*
 * Holds one video media record from API data; every field is nullable, so callers must handle null
 * for each.
 */
package com.example.sadas.api.domain

data class VideoMediaInfoApiData(
    val dramaId: String?,
    val dramaName: String?,
    val description: String?,
    val posterUrl: String?,
    val endStatus: Int?,
    val updateCount: Int?,
    val currentNum: Int?,
    val videoWidth: Int?,
    val videoHeight: Int?,
    val percentage: String?,
    val playTime: Int?,
    val dramaSubsetId: String?,
)
