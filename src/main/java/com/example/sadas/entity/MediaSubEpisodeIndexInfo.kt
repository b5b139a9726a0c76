/*
 * Carries one sub-episode's identity, position, duration and purchase flags, plus playback
 * progress and state that change in place.
 */
package com.example.sadas.entity

/**
 * Four var fields change during playback, which changes equals and hashCode for instances kept in
 * sets or map keys.
 */
data class MediaSubEpisodeIndexInfo(
    val id: String,
    val name: String,
    val playCount: String,
    val duration: Long,
    val index: Int,
    var alreadyPlayTime: Long,
    var playCompleteOnce: Boolean,
    val bought: Boolean,
    val free: Boolean,
    var inPlayed: Boolean,
    var pauseState: Boolean,
)
