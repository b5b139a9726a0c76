/*
 * Loads a media item's detail, toggles whether it is collected, and checks access to one
 * sub-episode, publishing the results through LiveData. Each operation goes through the base
 * class's launch, which takes a work block and an error handler. The detail fetch moves
 * loadContentStatus through loading, then success or error. The collect toggle updates the held
 * MediaDetailInfo in place and posts a bus event before its network call. The permission check
 * cancels a still-active earlier check before it starts a new one.
 */
package com.example.sadas.ui.media_detail

import androidx.lifecycle.MutableLiveData
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.api.ApiException
import com.example.sadas.api.RequestOperateResult
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.dialog.BuyVipOrSubEpisodeMediaDialogFragment
import com.example.sadas.entity.MediaDetailInfo
import com.example.sadas.ext.showToast
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.MEDIA_COLLECT_SUCCESS
import com.example.sadas.utils.MEDIA_UN_COLLECT_SUCCESS
import com.example.sadas.utils.mapper
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzx.starrysky.utils.orDef
import kotlinx.coroutines.Job

class MediaDetailViewModel : BaseViewModel() {
    val mediaDetailInfo: MutableLiveData<MediaDetailInfo> = MutableLiveData()

    val subEpisodeHavePermission: MutableLiveData<RequestOperateResult> = MutableLiveData()

    fun fetchMediaDetail(mediaId: String) {
        launch(
            {
                loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
                mediaDetailInfo.value =
                    RetrofitClient.API_SERVICE.getMediaDetail(mediaId).apiData().mapper()
                // SUCCESS is set only after the mapped detail has been stored, so observers of the
                // status can read the new value.
                loadContentStatus.value = LoadContentStatus.SUCCESS
            }, {
                // Toasts are off for this call, so a failure is shown only through the ERROR
                // status.
                loadContentStatus.value = LoadContentStatus.ERROR
            }, showErrorToast = false)
    }

    fun fetchCollectOrUnCollectMedia() {
        launch(
            block = {
                // Toggle the collected state; with no loaded media, treat it as a collect
                val isCollect = (mediaDetailInfo.value?.isCollect?.not()).orDef(true)
                mediaDetailInfo.value?.isCollect = isCollect
                val event = if (isCollect) {
                    MEDIA_COLLECT_SUCCESS
                } else {
                    MEDIA_UN_COLLECT_SUCCESS
                }

                LiveEventBus.get(event, String::class.java).post(mediaDetailInfo.value?.id ?: "-1")
                if (isCollect) {
                    RetrofitClient.API_SERVICE.collectMedia(mediaDetailInfo.value?.id ?: "-1").apiData()
                } else {
                    RetrofitClient.API_SERVICE.unCollectMedia(mediaDetailInfo.value?.id ?: "-1").apiData()
                }
            }
        )
    }

    /**
     * Holds the most recent permission check so that a repeated call can cancel it.
     */
    private var checkSubEpisodeHavePermissionJob: Job? = null

    fun fetchCheckSubEpisodeHavePermissionListen(mediaId: String, subEpisodeId: String) {
        if ((checkSubEpisodeHavePermissionJob?.isActive).orDef()) {
            checkSubEpisodeHavePermissionJob?.cancel()
        }

        checkSubEpisodeHavePermissionJob = launch(
            block = {
                RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail(mediaId, subEpisodeId).apiData()
                subEpisodeHavePermission.value = RequestOperateResult(true, subEpisodeId)
            },
            error = {
                if (it is ApiException) {
                    // Code 510 opens the purchase dialog, other errors are shown as a toast
                    if (it.code == 510) {
                        BuyVipOrSubEpisodeMediaDialogFragment.newInstance()
                            .show(mediaId, subEpisodeId)
                    } else {
                        // An ApiException with any other code is shown as a toast, using the top
                        // activity or else the application context. Other exception types are not
                        // handled here.
                        showToast(SadaActivityManager.topActivity ?: SadaApplication.application, it.message)
                    }
                }
            }
        )
    }
}
