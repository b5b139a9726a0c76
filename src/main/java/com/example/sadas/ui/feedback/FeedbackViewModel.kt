/*
 * Posts one feedback as a JSON body, with the media and sub-episode ids sent as albumId and
 * albumSubsetId.
 */
package com.example.sadas.ui.feedback

import androidx.lifecycle.MutableLiveData
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel

class FeedbackViewModel : BaseViewModel() {

    val uploadFeedbackSuccess = MutableLiveData<Boolean>()

    /**
     * Sends the problems about one sub-episode; a failure is shown as a toast and posts false.
     */
    fun fetchUploadFeedback(mediaId: String, subEpisodeId: String, content: String) {
        launch({
            RetrofitClient.API_SERVICE.uploadFeedback(
                buildJsonRequestBody(
                    mapOf(
                        "albumId" to mediaId,
                        "albumSubsetId" to subEpisodeId,
                        "content" to content
                    )
                )
            ).apiData()
            // Set only after apiData returns, and this is what lets the activity close.
            uploadFeedbackSuccess.value = true
        }, {
            uploadFeedbackSuccess.value = false
        })
    }
}
