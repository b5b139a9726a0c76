/*
 * Describes one playable video episode, with its size, like state, share link and playback state,
 * and is made Parcelable by the parcelize plugin, which generates the writing and reading code
 * from the constructor properties.
 */
package com.example.sadas.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VideoInfo(
    val videoId: String,
    val subEpisodeVideoId: String,
    var url: String,
    val name: String,
    val desc: String,
    val poster: String,
    val width: Int,
    val height: Int,
    val duration: Int,
    var liked: Boolean,
    var likeCount: Int,
    val isLandscapeVideo: Boolean,
    val index: Int,
    val totalCount: Int,
    val isFree: Boolean,
    val shareUrl: String,
    // 当前播放进度
    var currentPlayProgress: Long,
    // 是否正在播放
    var isPlaying: Boolean,
    // 是否被选择
    var isSelect: Boolean
): Parcelable {

}
