/*
 * Reports short-video playback progress and like or dislike votes to the server from coroutines
 * started by the shared base launch helper, returning nothing to callers.
 */
package com.example.sadas.ui.short_video

import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel

class ShortVideoPlayViewModel: BaseViewModel() {

    fun fetchUploadUserShortVideoPlayHistory(videoId: String, subEpisodeVideoId: String, playTime: Int) {
        launch({
            // Integer division drops the remainder, so a playTime of 2500 is sent as 2.
            RetrofitClient.API_SERVICE.uploadUserShortVideoPlayHistory(videoId, subEpisodeVideoId, playTime / 1000)
        })
    }

    fun fetchLikeOrDislikeSubEpisodeVideo(videoId: String, subEpisodeVideoId: String, like: Boolean) {
        launch({
            // A like is sent as 1 and a dislike as -1.
            RetrofitClient.API_SERVICE.likeOrDislikeSubEpisodeVideo(videoId, subEpisodeVideoId, if (like) 1 else -1).apiData()
        })
    }
}
