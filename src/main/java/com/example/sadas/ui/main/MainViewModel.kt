/*
 * Decides which media id to offer for playback and publishes it through mediaId, running the
 * play-record lookup inside launch.
 */
package com.example.sadas.ui.main

import androidx.lifecycle.MutableLiveData
import com.example.sadas.base.BaseViewModel
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.store.userId

class MainViewModel : BaseViewModel() {

    var firstRecommendMediaId = ""

    val mediaId by lazy { MutableLiveData<String>() }

    fun getMediaIdToPlay() {
        launch {
            val playMediaId = PlayManager.currentPlayMediaId
            val recentPlayMediaId = SadaDatabase.instance.mediaPlayRecordDao()
                .getRecentPlayMediaId(userId)
            // The priority is the id PlayManager is playing, then the user's latest play record,
            // then firstRecommendMediaId, so that field must be set before this call for the last
            // fallback to apply.
            mediaId.value = if (playMediaId.isEmpty()) {
                when {
                    recentPlayMediaId.isNullOrEmpty() -> firstRecommendMediaId
                    else -> recentPlayMediaId
                }
            } else {
                playMediaId
            }
        }
    }
}
