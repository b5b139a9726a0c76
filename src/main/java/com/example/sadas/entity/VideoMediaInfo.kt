/*
 * Immutable value holding a video's details; the four playRecord fields are nullable, so any of
 * them may be absent.
 */
package com.example.sadas.entity

data class VideoMediaInfo(
    val id:String,
    val name:String,
    val finished:Boolean,
    val description:String,
    val imageUrl:String,
    val updateCount:Int,
    val isLandscapeVideo:Boolean,
    val playRecordSubEpisodeVideoId:String?,
    val playRecordIndex:Int?,
    val playRecordPercent : String?,
    val playRecordProgress : Long?
)
