/*
 * Starts playback of an album and posts comments. If PlayManager already holds the requested
 * album, the screen is marked loaded at once. Otherwise it loads the album's episode id list,
 * picks a starting episode, fetches that episode's detail and hands it all to PlayManager before
 * marking success. Any failure sets ERROR. An API error also shows a toast, and code 510 opens the
 * purchase dialog. A published comment is broadcast through LiveEventBus for other screens to pick
 * up.
 */
package com.example.sadas.ui.play

import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.api.ApiException
import com.example.sadas.api.RetrofitClient
import com.example.sadas.base.BaseViewModel
import com.example.sadas.dialog.BuyVipOrSubEpisodeMediaDialogFragment
import com.example.sadas.entity.MediaCommentInfo
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.ext.showToast
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.play.PlayManager
import com.example.sadas.room.SadaDatabase
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.userId
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.PUBLISH_COMMENT_SUCCESS
import com.example.sadas.utils.mapper
import com.jeremyliao.liveeventbus.LiveEventBus

class PlayViewModel : BaseViewModel() {

    fun init(mediaId: String, subEpisodeId: String) {
        // Loading is set first, so the status always passes through loading, even when the next
        // line turns it to SUCCESS right away.
        loadContentStatus.value = LoadContentStatus.DEFAULT_LOADING
        // On this branch no request is made and the subEpisodeId argument is not used at all.
        if (mediaId == PlayManager.currentPlayMediaId) {
            loadContentStatus.value = LoadContentStatus.SUCCESS
        } else {
            // Declared outside the coroutine so the error block can hand it to the purchase dialog. It
            // stays empty if the failure happens before an episode is chosen.
            var initSubEpisodeId: String = ""
            launch(block = {
                val mediaPlayInfoApiData = RetrofitClient.API_SERVICE.getAlbumPlayInfo(mediaId)
                    .apiData()
                val mediaSubEpisodeInfoList = mediaPlayInfoApiData.albumSubsetIds
                    ?.map {
                        // Only the ids here are real. Every other field is a placeholder until
                        // PlayManager gets the detailed episode.
                        buildDefaultMediaSubEpisodeInfo(it)
                    } ?: throw IllegalStateException("专辑下没有剧集")

                var subEpisodeIdLocal = SadaDatabase.instance
                    .mediaPlayRecordDao()
                    .getRecentMediaPlayRecord(mediaId, userId)

                when {
                    // Priority is: the explicit argument first, then the local play record for
                    // this user, then the server's albumSubsetId. For example, with an argument of
                    // "" and a local record of "e5", the else branch keeps "e5".
                    subEpisodeId.isNotEmpty() -> {
                        // 已经指定了子集id
                        LogHelper.d("PlayManager", "使用指定的子集id")
                        subEpisodeIdLocal = subEpisodeId
                    }

                    // This runs only when there is no usable local record. The server's id may
                    // itself be null, and the lookup below handles that.
                    subEpisodeIdLocal.isNullOrEmpty() -> {
                        LogHelper.d("PlayManager", "使用服务端最近播放记录")
                        subEpisodeIdLocal = mediaPlayInfoApiData.albumSubsetId
                    }

                    else -> {
                        LogHelper.d("PlayManager", "使用本地最近一条播放记录")
                    }
                }

                initSubEpisodeId = mediaSubEpisodeInfoList.find {
                    // The chosen id must exist in the album's list. If it does not, for example
                    // with list [a, b] and chosen "z", the first episode "a" is used. An empty
                    // list throws, which ends in the error block.
                    it.id == subEpisodeIdLocal
                }?.id ?: (mediaSubEpisodeInfoList.firstOrNull()
                    ?: throw IllegalArgumentException("播放信息有误")).id

                val mediaSubEpisodeInfoApiData = RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail(
                    mediaId,
                    initSubEpisodeId
                )
                    .apiData()

                PlayManager.setupMediaInfoAndPlaySubEpisode(
                    mediaId,
                    mediaSubEpisodeInfoList,
                    mediaSubEpisodeInfoApiData.mapper(mediaId, mediaPlayInfoApiData.playTime ?: 0L)
                )

                loadContentStatus.value = LoadContentStatus.SUCCESS
            }, error = {
                loadContentStatus.value = LoadContentStatus.ERROR
                if (it is ApiException) {
                    if (it.code == 510) {
                        // 510状态码：需要购买
                        BuyVipOrSubEpisodeMediaDialogFragment.newInstance()
                            .show(mediaId, initSubEpisodeId)
                    }
                    // Every ApiException gets a toast. The application context is used when no
                    // activity is on top. Other exceptions only set the ERROR status.
                    showToast(SadaActivityManager.topActivity ?: SadaApplication.application, it.message)
                }
            })
        }
    }

    /**
     * The broadcast happens only after publishComment returns and its data is mapped, so listeners
     * never see a comment that failed to send.
     */
    fun fetchPublishComment(mediaId: String, content: String) {
        launch {
            // publish comment success
            LiveEventBus.get(
                PUBLISH_COMMENT_SUCCESS,
                MediaCommentInfo::class.java
            ).post(
                RetrofitClient.API_SERVICE.publishComment(
                    buildJsonRequestBody(
                        mapOf(
                            "albumId" to mediaId,
                            "content" to content
                        )
                    )
                ).apiData().mapper()
            )
        }
    }

    companion object {
        /**
         * This builds an episode entry for a bare id. Every other field, including a nested play
         * record, gets fixed defaults: "unknown", -1, 0 or false.
         */
        fun buildDefaultMediaSubEpisodeInfo(subEpisodeId: String) = MediaSubEpisodeInfo(
            id = subEpisodeId,
            index = -1,
            name = "unknown",
            imageUrlList = emptyList(),
            playCount = -1,
            likeCount = -1,
            liked = false,
            collected = false,
            duration = 0L,
            audioUrl = "unknown",
            content = "unknown",
            mediaName = "unknown",
            mediaImageUrl = "unknown",
            mediaDesc = "unknown",
            mediaUpdateRule = "unknown",
            shareUrl = "unknown",
            needVip = false,
            mediaPlayRecordEntity = MediaPlayRecordEntity(
                mediaId = "unknown",
                subEpisodeId = "unknown",
                userId = "unknown",
                playProgressTime = 0L,
                updateTime = 0L,
                playCompleteOnce = false
            )
        )
    }
}
