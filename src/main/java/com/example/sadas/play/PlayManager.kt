/*
 * Bridges the app's episode data to the StarrySky audio player, and mirrors player state into
 * LiveData for the UI. A server request posts episode details into
 * currentRequestPlayMediaSubEpisodeInfo. An observer registered in init merges each detail into
 * mediaPlaylist, rebuilds the player's playlist from it and starts playback, so mediaPlaylist and
 * the player's list are kept in the same order. Player stage callbacks drive playState, Room
 * play-record updates, server play-history uploads and analytics events, using counters held on
 * the object. setupMediaInfoAndPlaySubEpisode has to run first, because currentPlayMediaId goes
 * into every server call and filters the collect events.
 */
package com.example.sadas.play

import androidx.lifecycle.MutableLiveData
import com.example.sadas.R
import com.example.sadas.SadaActivityManager
import com.example.sadas.SadaApplication
import com.example.sadas.api.ApiException
import com.example.sadas.api.RetrofitClient
import com.example.sadas.dialog.BuyVipOrSubEpisodeMediaDialogFragment
import com.example.sadas.entity.MediaSubEpisodeInfo
import com.example.sadas.ext.showToast
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.MediaEndReportData
import com.example.sadas.report_data.entity.MediaPauseReportData
import com.example.sadas.report_data.entity.MediaPlayReportData
import com.example.sadas.room.SadaDatabase
import com.example.sadas.room.table.MediaPlayRecordEntity
import com.example.sadas.store.isLogin
import com.example.sadas.store.userId
import com.example.sadas.ui.play.PlayViewModel
import com.example.sadas.utils.LogHelper
import com.example.sadas.utils.MEDIA_COLLECT_SUCCESS
import com.example.sadas.utils.MEDIA_PLAY_COUNT_ADDED
import com.example.sadas.utils.MEDIA_SUB_EPISODE_DISLIKE_SUCCESS
import com.example.sadas.utils.MEDIA_SUB_EPISODE_LIKE_SUCCESS
import com.example.sadas.utils.MEDIA_UN_COLLECT_SUCCESS
import com.example.sadas.utils.STOP_WHEN_PLAY_END_KEY
import com.example.sadas.utils.SWITCH_MEDIA_TO_PLAY
import com.example.sadas.utils.USER_LOGIN_STATE_CHANGED
import com.example.sadas.utils.getSpValue
import com.example.sadas.utils.mapper
import com.jeremyliao.liveeventbus.LiveEventBus
import com.lzx.starrysky.OnPlayProgressListener
import com.lzx.starrysky.OnPlayerEventListener
import com.lzx.starrysky.OnTimeOffRemainTimeListener
import com.lzx.starrysky.SongInfo
import com.lzx.starrysky.StarrySky
import com.lzx.starrysky.control.RepeatMode
import com.lzx.starrysky.manager.PlaybackStage
import com.lzx.starrysky.utils.orDef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A singleton whose init block runs once, on first access, and registers all listeners there; none
 * of them are removed anywhere in this object.
 */
object PlayManager {


    /**
     * Holds the latest detail request so that getMediaSubEpisodeDetail can refuse a second request
     * while this job is still active.
     */
    private var requestPlayMediaSubEpisodeInfoJob: Job? = null
    /**
     * Set only by setupMediaInfoAndPlaySubEpisode, and empty before that; used as the mediaId for
     * each API call and to match collect events to the loaded media.
     */
    var currentPlayMediaId = ""
        private set

    //当前播放的集
    val currentPlayMediaSubEpisodeInfo = MutableLiveData<MediaSubEpisodeInfo>()

    //播放进度
    val playProgress = MutableLiveData<Long>()

    //播放时间
    private var playTime = 0


    //定时关闭距离初始时间
    var timeOffMinute = -2

    //定时关闭剩余时间
    private val timeOffRemainTime = MutableLiveData<Long>()
    /**
     * Values this LiveData can carry: the player's remaining time, -1 posted when the timer ends,
     * and 0 posted when stopByTimedOff cancels with -2.
     */
    fun getTimeOffRemainTime() = timeOffRemainTime

    //播放状态 0 开始播放 1 暂停播放 2 正在缓冲 3 停止播放 4 当前页播放完毕 5 出错 6 从服务器获取数据
    val playState = MutableLiveData<Int>()

    //从服务器获取的子集信息
    internal val currentRequestPlayMediaSubEpisodeInfo = MutableLiveData<MediaSubEpisodeInfo>()

    //播放列表
    internal val mediaPlaylist = ArrayList<MediaSubEpisodeInfo>()

    //进度回调次数
    private var updateProgressCount = 0L
    /**
     * Each callback adds a fixed 100 to playTime, so playTime equals the number of callbacks times
     * 100 since the last reset, which happens on the first PLAYING of an episode and on PAUSE.
     */
    private val progressListener = object : OnPlayProgressListener {
        override fun onPlayProgress(currPos: Long, duration: Long) {
            playProgress.postValue(currPos)
            playTime += 100
            //每10次进度回调更新一次数据库中的播放记录
            if (updateProgressCount % 10 == 0L) {
                // Looks up the episode the player reports as now playing; if it isn't in
                // mediaPlaylist, no record is written. Writing the progress also clears
                // playCompleteOnce, because the episode is being listened to again.
                mediaPlaylist.firstOrNull { it.id == StarrySky.with().getNowPlayingSongId() }?.mediaPlayRecordEntity?.apply {
                    playProgressTime = currPos
                    updateTime = System.currentTimeMillis()
                    playCompleteOnce = false
                    updateMediaPlayRecord(this)
                }
            }
            // The counter goes up after the check, so the first callback (count 0) writes at once;
            // after that the 11th, 21st and so on write, which is one database write per 10
            // callbacks.
            updateProgressCount++
        }
    }

    /**
     * True only after a natural end of playback, until the next stage change;
     * getMediaSubEpisodeDetail reads it to decide whether a 510 error during auto-advance also
     * plays notice audio 0.
     */
    internal var autoPlayEnd = false

    /**
     * LiveEventBus observers need no lifecycle here, since this object lives as long as the
     * process.
     */
    init {
        //监听用户是否退出登录
        LiveEventBus.get(USER_LOGIN_STATE_CHANGED, Boolean::class.java).observeForever {
            // Only a logout (false) clears state: every cached episode and the pending server
            // detail lose their liked and collected flags, so the UI stops showing the old user's
            // marks. A login event changes nothing here.
            if (!it) {
                for (subEpisode in mediaPlaylist) {
                    subEpisode.collected = false
                    subEpisode.liked = false
                }
                currentRequestPlayMediaSubEpisodeInfo.value?.apply {
                    liked = false
                    collected = false
                }


            }
        }
        //监听媒体是否被收藏
        LiveEventBus.get(MEDIA_COLLECT_SUCCESS, String::class.java).observeForever {
            // Collection is per media, not per episode, so the flag is set on every episode in the
            // playlist; collectOrUnCollectCurrentMedia posts this same event after setting the
            // flags itself.
            if (it == currentPlayMediaId) {
                for (subEpisode in mediaPlaylist) {
                    subEpisode.collected = true
                }
            }
        }
        //监听媒体是否被取消收藏
        LiveEventBus.get(MEDIA_UN_COLLECT_SUCCESS, String::class.java).observeForever {
            if (it == currentPlayMediaId) {
                for (subEpisode in mediaPlaylist) {
                    subEpisode.collected = false
                }
            }
        }




        //从服务器获取子集详情成功后会回调这个方法
        currentRequestPlayMediaSubEpisodeInfo.observeForever {
            // Replaces or appends the fetched episode, then plays it by id; startPlay finds it
            // already listed, so it doesn't add a placeholder.
            updateSubEpisodeInfo(it)
            startPlay(it.id)
            LogHelper.i("PlayManager", "获取${it.id}剧集信息成功,开始播放")
        }

        // Registered under a tag; the same progressListener is also called by hand from seekTo.
        StarrySky.with()
            .setOnPlayProgressListener(progressListener, "PlayManagerProgressListener")
        StarrySky.with().setOnTimeOffRemainTimeListener(object : OnTimeOffRemainTimeListener {
            override fun onRemainTime(remainTime: Long, end: Boolean) {
                timeOffRemainTime.postValue(remainTime)
                // When the timer finishes, timeOffMinute goes back to -2 and -1 is posted after
                // the remaining time, so -1 is the last value. The end-of-series callback checks
                // for -1 so that it doesn't restart playback.
                if (end) {
                    timeOffMinute = -2
                    timeOffRemainTime.postValue(-1L)
                }
                LogHelper.d("PlayManager", "定时剩余时间: $remainTime 定时是否结束: $end")
            }
        })
        // These fields persist across stages: prePlayMediaInfo is the episode whose pause and end
        // reports are sent, firstPlay is reset on SWITCH, and isPaused becomes the isContinue flag
        // of the next pause report.
        StarrySky.with().addPlayerEventListener(object : OnPlayerEventListener {
            //上一个播放的子集信息
            private var prePlayMediaInfo: MediaSubEpisodeInfo? = null
            //是否是播放新的一集
            private var firstPlay = true
            //是否暂停
            private var isPaused = false

            override fun onPlaybackStageChange(stage: PlaybackStage) {
                when (stage.stage) {
                    PlaybackStage.BUFFERING -> {
                        LogHelper.i("PlayManager", "${stage.songInfo?.songId}正在缓冲")
                        // playState codes as used here: 0 playing, 1 paused, 2 buffering, 3
                        // stopped, 4 finished, 5 error, 6 fetching from the server.
                        playState.postValue(2)
                        autoPlayEnd = false
                    }
                    PlaybackStage.PLAYING -> {
                        LogHelper.i("PlayManager", "播放器开始播放${stage.songInfo?.songId}")
                        playState.postValue(0)
                        // Each PLAYING uploads history, including a resume after pause;
                        // uploadUserPlayHistory returns early when logged out.
                        uploadUserPlayHistory()
                        autoPlayEnd = false
                        // Only the first PLAYING after a SWITCH reports event_first_play.
                        // firstPlay is cleared before the lookup, so if the episode isn't in
                        // mediaPlaylist, the early return skips the reports for this episode
                        // entirely.
                        if (firstPlay) {
                            firstPlay = false
                            val curMediaInfo =
                                mediaPlaylist.firstOrNull { it.id == stage.songInfo?.songId }
                                    ?: return
                            //上报首次播放数据
                            ReportDataHelper.reportCustomEvent(
                                "event_first_play",
                                MediaPlayReportData(
                                    mediaType = "audio",
                                    mediaId = curMediaInfo.mediaPlayRecordEntity.mediaId,
                                    mediaEpisodeId = curMediaInfo.id,
                                    mediaIndex = curMediaInfo.index.toString(),
                                    isFree = !curMediaInfo.needVip
                                )
                            )
                            //上报上一个播放的剧集数据
                            if (prePlayMediaInfo != null) {
                                // Closes out the previous episode with the playTime gathered since
                                // its last reset; isContinue is true when that episode had been
                                // paused before the switch.
                                ReportDataHelper.reportCustomEvent(
                                    "event_pause_play",
                                    MediaPauseReportData(
                                        mediaType = "audio",
                                        mediaId = prePlayMediaInfo!!.mediaPlayRecordEntity.mediaId,
                                        mediaEpisodeId = prePlayMediaInfo!!.id,
                                        mediaIndex = prePlayMediaInfo!!.index.toString(),
                                        isFree = !prePlayMediaInfo!!.needVip,
                                        playTime = playTime.toString(),
                                        isContinue = isPaused
                                    )
                                )
                            }

                            // Starts tracking the new episode, so later pause and end reports name
                            // it and count from zero.
                            prePlayMediaInfo = curMediaInfo
                            playTime = 0
                            isPaused = false
                        }
                    }
                    PlaybackStage.PAUSE -> {
                        LogHelper.i("PlayManager", "${stage.songInfo?.songId}暂停播放")
                        playState.postValue(1)
                        uploadUserPlayHistory()
                        //上报暂停数据
                        if (prePlayMediaInfo != null) {
                            // Reports the pause against prePlayMediaInfo, which is the episode
                            // whose first PLAYING was last handled, not necessarily
                            // stage.songInfo.
                            ReportDataHelper.reportCustomEvent(
                                "event_pause_play",
                                MediaPauseReportData(
                                    mediaType = "audio",
                                    mediaId = prePlayMediaInfo!!.mediaPlayRecordEntity.mediaId,
                                    mediaEpisodeId = prePlayMediaInfo!!.id,
                                    mediaIndex = prePlayMediaInfo!!.index.toString(),
                                    isFree = !prePlayMediaInfo!!.needVip,
                                    playTime = playTime.toString(),
                                    isContinue = isPaused
                                )
                            )
                        }

                        // Each pause starts a new playTime segment, and isPaused marks the next
                        // report as a continuation.
                        playTime = 0
                        autoPlayEnd = false
                        isPaused = true
                    }
                    PlaybackStage.IDLE -> {
                        // isStop separates an explicit stop from a track that ran to its end; only
                        // the second path counts as completion.
                        if (stage.isStop) {
                            LogHelper.i("PlayManager", "${stage.songInfo?.songId}停止播放")
                            playState.postValue(3)
                            autoPlayEnd = false
                        } else {
                            // Set before the notice audio and the record updates, so a detail
                            // request started by auto-advance sees the end as automatic.
                            autoPlayEnd = true
                            //最后一集播放完毕且重复模式为100时播放提示音
                            if (mediaPlaylist.lastOrNull()?.id == stage.songInfo?.songId
                                && currentRepeatMode == RepeatMode.REPEAT_MODE_NONE
                            ) {
                                LogHelper.i("PlayManager", "${currentPlayMediaId}整部播放完毕")
                                // Example: playlist [a, b, c], c ends with REPEAT_MODE_NONE,
                                // notice audio 1 plays, and then a starts from the top unless the
                                // sleep timer has ended.
                                NoticeAudioPlayer.startPlayNoticeAudio(1) {
                                    // The restart is skipped only when the last value is -1, which
                                    // the timer listener posts when the timer has run out.
                                    if (timeOffRemainTime.value == null || timeOffRemainTime.value != -1L) {
                                        startPlay(mediaPlaylist.firstOrNull()?.id!!)
                                    }
                                }
                            }
                            LogHelper.i("PlayManager", "${stage.songInfo?.songId}播放完毕")
                            playState.postValue(4)

                            // When the player reports invalidSkipToNext, the record isn't marked
                            // complete and its progress isn't reset.
                            if (stage.errorMsg != "invalidSkipToNext") {
                                //更新播放完成信息
                                mediaPlaylist.firstOrNull { it.id == stage.songInfo?.songId }?.mediaPlayRecordEntity?.apply {
                                    // Completion resets the stored position to 0, so
                                    // seekToPrevPlayProgressTime starts this episode from the
                                    // beginning next time.
                                    playCompleteOnce = true
                                    playProgressTime = 0
                                    updateMediaPlayRecord(this)
                                }
                            }
                            uploadUserPlayHistory()

                            //上报播放结束数据
                            if (prePlayMediaInfo != null) {
                                // The end report names prePlayMediaInfo, which is set on the first
                                // PLAYING of each episode after a switch.
                                ReportDataHelper.reportCustomEvent(
                                    "event_end_play",
                                    MediaEndReportData(
                                        mediaType = "audio",
                                        mediaId = prePlayMediaInfo!!.mediaPlayRecordEntity.mediaId,
                                        mediaEpisodeId = prePlayMediaInfo!!.id,
                                        mediaIndex = prePlayMediaInfo!!.index.toString(),
                                        isFree = !prePlayMediaInfo!!.needVip
                                    )
                                )
                            }

                        }
                    }
                    PlaybackStage.ERROR -> {
                        LogHelper.e(
                            "PlayManager",
                            "${stage.songInfo?.songId}播放错误,error: ${stage.errorMsg}"
                        )
                        // Only the state and autoPlayEnd change on error; no record or report is
                        // written.
                        playState.postValue(5)
                        autoPlayEnd = false

                    }
                    // A switch updates the current episode, which becomes null if the id isn't in
                    // mediaPlaylist, and broadcasts the id. It re-arms firstPlay so the next
                    // PLAYING sends the first-play and previous-episode reports.
                    PlaybackStage.SWITCH -> {
                        LogHelper.i("PlayManager", "播放器切换到${stage.songInfo?.songId}播放")
                        currentPlayMediaSubEpisodeInfo.postValue(mediaPlaylist.firstOrNull { it.id == stage.songInfo?.songId })
                        stage.songInfo?.songId?.apply {
                            LiveEventBus.get(SWITCH_MEDIA_TO_PLAY, String::class.java).post(this)
                        }
                        firstPlay = true
                        autoPlayEnd = false
                    }

                }
            }
        }, "PlayManagerEventListener")
    }

    //设置播放数据
    fun setupMediaInfoAndPlaySubEpisode(
        mediaId: String,
        subEpisodeList: List<MediaSubEpisodeInfo>,
        playSubEpisode: MediaSubEpisodeInfo
    ) {
        // The old playback is paused and the player's list cleared before mediaPlaylist is
        // replaced, so no callback works on a mix of the old and new media.
        StarrySky.with().pauseMusic()
        StarrySky.with().clearPlayList()
        mediaPlaylist.clear()

        // The id is set before any request or event that reads it.
        currentPlayMediaId = mediaId
        mediaPlaylist.addAll(subEpisodeList)

        // Merges the chosen episode, which also rebuilds the player's playlist from the new list.
        updateSubEpisodeInfo(playSubEpisode)
        // Set synchronously, which requires the main thread, so the current episode is known
        // before startPlay triggers stage callbacks.
        currentPlayMediaSubEpisodeInfo.value = playSubEpisode
        startPlay(playSubEpisode.id)
    }

    //开始播放
    fun startPlay(subEpisodeId: String) {

        // An id not yet known gets a default placeholder entry appended, and the player's list is
        // rebuilt, so playMusicById can find it.
        if (mediaPlaylist.firstOrNull { it.id == subEpisodeId } == null) {
            mediaPlaylist.add(PlayViewModel.buildDefaultMediaSubEpisodeInfo(subEpisodeId))
            updatePlayerPlaylist()
        }
        StarrySky.with().playMusicById(subEpisodeId)
    }

    //seek操作
    fun seekTo(progress: Long) {
        // After seeking, the listener is fired by hand so that playProgress and the stored record
        // update at once; duration -1 is ignored there. This call also adds 100 to playTime and
        // advances the write counter.
        StarrySky.with().seekTo(progress, false)
        progressListener.onPlayProgress(progress, -1)
    }

    //播放上一集
    fun playPrev() {
        StarrySky.with().skipToPrevious()
    }

    //播放下一集
    fun playNext() {
        StarrySky.with().skipToNext()
    }

    //播放
    fun restorePlay() {
        StarrySky.with().restoreMusic()
    }

    //暂停
    fun pause() {
        StarrySky.with().pauseMusic()
    }

    //开始从之前播放位置播放当前集
    fun seekToPrevPlayProgressTime(subEpisodeId: String) {
        // Falls back to 0 when the episode is missing or has no stored position, which restarts it
        // from the beginning.
        val prePlayProgressTime =
            mediaPlaylist.firstOrNull { it.id == subEpisodeId }?.mediaPlayRecordEntity?.playProgressTime
                ?: 0L
        seekTo(prePlayProgressTime)
    }

    //定时关闭
    fun stopByTimedOff(minute: Int, custom: Boolean) {
        // A custom duration is stored as -1 instead of its minutes; -2 is kept as passed.
        timeOffMinute = if (custom) {
            -1
        } else {
            minute
        }
        // -2 cancels the timer: 0 is posted for the UI and 0 ms goes to the player. Example:
        // minute 30 passes 30*60*1000 = 1,800,000 ms. The last argument comes from the
        // STOP_WHEN_PLAY_END_KEY preference, defaulting to true.
        if (minute == -2) timeOffRemainTime.postValue(0)
        StarrySky.with().stopByTimedOff(
            if (minute == -2) 0 else minute * 60 * 1000L, true,
            getSpValue(STOP_WHEN_PLAY_END_KEY, true)
        )
    }

    /**
     * Read from the player on each access, with no cached copy.
     */
    val currentRepeatMode get() = StarrySky.with().repeatMode.repeatMode


    /**
     * Passes straight to the player; the IDLE handler compares currentRepeatMode with
     * REPEAT_MODE_NONE to decide the end-of-series behaviour.
     */
    fun setRepeatMode(repeatMode: Int, isLoop: Boolean) {
        StarrySky.with().setRepeatMode(repeatMode, isLoop)
    }

    //是否是第一个子集
    fun isFirstSubEpisodeMedia(id: String) =
        mediaPlaylist.firstOrNull()?.id == id

    //是否是最后一个子集
    fun isLastSubEpisodeMedia(id: String) =
        mediaPlaylist.lastOrNull()?.id == id

    //重置播放下标
    fun resetPlayIndex() {
        // Asks the player to recompute its current index.
        StarrySky.with().updateCurrIndex()
    }


    //获取某一集具体信息
    fun getMediaSubEpisodeDetail(subEpisodeId: String) {
        // While an earlier request is still active, this one is dropped with a please-wait toast
        // instead of queued.
        if (requestPlayMediaSubEpisodeInfoJob?.isActive.orDef()) {
            LogHelper.e("PlayManager", "还在请求上一个子集信息。。。")
            (SadaActivityManager.topActivity ?: SadaApplication.application).showToast(R.string.please_wait_text)
            return
        }
        // On the main thread: the failure path shows toasts and the buy dialog.
        requestPlayMediaSubEpisodeInfoJob = GlobalScope.launch(Dispatchers.Main) {
            try {
                // State 6 is posted before the network call, so the UI can show loading while the
                // request runs.
                playState.postValue(6)
                val result = RetrofitClient.API_SERVICE.getMediaSubEpisodeDetail(
                    currentPlayMediaId, subEpisodeId
                )
                // Success only posts the mapped detail; the init observer does the merge and
                // starts playback.
                currentRequestPlayMediaSubEpisodeInfo.postValue(
                    result.apiData().mapper(currentPlayMediaId)
                )
            } catch (t: Throwable) {
                LogHelper.e("PlayManager", "获取子集详情失败,error: $t")
                if (t is ApiException) {
                    // Code 510 opens the purchase dialog for this episode. If the request came
                    // from auto-advance after a natural end, notice audio 0 also plays, with a
                    // callback that does nothing.
                    if (t.code == 510) {
                        BuyVipOrSubEpisodeMediaDialogFragment.newInstance()
                            .show(currentPlayMediaId, subEpisodeId)
                        if (autoPlayEnd) {
                            NoticeAudioPlayer.startPlayNoticeAudio(0) {

                            }
                        }

                    } else {
                        // Other ApiExceptions show the server message, while non-API failures such
                        // as network errors show a generic retry string.
                        showToast(
                            SadaActivityManager.topActivity ?: SadaApplication.application,
                            t.message
                        )
                    }
                } else {
                    (SadaActivityManager.topActivity ?: SadaApplication.application).showToast(R.string.load_error_retry_text)
                }
            }
        }
    }

    //增加子集播放次数
    fun addMediaSubEpisodePlayCount(subEpisodeId: String) {
        // Runs on GlobalScope's default dispatcher. The local playCount grows only after apiData()
        // returns without throwing, and the broadcast goes out only when the counted episode is
        // the current one; errors are caught and dropped.
        GlobalScope.launch {
            try {
                val result = RetrofitClient.API_SERVICE.addSubEpisodePlayCount(
                    currentPlayMediaId, subEpisodeId
                )
                result.apiData()
                mediaPlaylist.firstOrNull { it.id == subEpisodeId }?.apply {
                    playCount += 1
                }
                if (subEpisodeId == currentPlayMediaSubEpisodeInfo.value?.id) {
                    LiveEventBus.get(MEDIA_PLAY_COUNT_ADDED, Boolean::class.java).post(true)
                }
            } catch (t: Throwable) {
            }
        }
    }

    //点赞函数
    fun likeOrDislikeCurrentPlayMediaSubEpisode() {
        // The liked flag and count on the playlist entry change, and the event is posted, before
        // the server call, so listeners update without waiting. Example: liked false with
        // likeCount 5 becomes liked true with 6 and sends 1; the reverse sends -1.
        GlobalScope.launch {
            try {
                // With no current episode, nothing happens.
                val subEpisodeId = currentPlayMediaSubEpisodeInfo.value?.id ?: return@launch
                val like = !(currentPlayMediaSubEpisodeInfo.value?.liked.orDef(false))



                mediaPlaylist.firstOrNull { it.id == subEpisodeId }?.apply {
                    likeCount = if (like) likeCount + 1 else likeCount - 1
                    liked = like
                }
                LiveEventBus.get(
                    if (like) MEDIA_SUB_EPISODE_LIKE_SUCCESS else MEDIA_SUB_EPISODE_DISLIKE_SUCCESS,
                    String::class.java
                ).post(subEpisodeId)
                val result = RetrofitClient.API_SERVICE.likeOrDislikeSubEpisode(
                    currentPlayMediaId,
                    subEpisodeId,
                    if (like) 1 else -1
                )
                result.apiData()

            } catch (t: Throwable) {
            }
        }
    }

    //收藏或取消收藏
    fun collectOrUnCollectCurrentMedia() {
        // The new state is the opposite of the current episode's collected flag. It is applied to
        // the whole playlist before the request, and the posted event makes the init observers set
        // the same flag again.
        GlobalScope.launch {
            try {
                val collect = !(currentPlayMediaSubEpisodeInfo.value?.collected.orDef(false))

                mediaPlaylist.forEach {
                    it.collected = collect
                }
                LiveEventBus.get(
                    if (collect) MEDIA_COLLECT_SUCCESS else MEDIA_UN_COLLECT_SUCCESS,
                    String::class.java
                ).post(currentPlayMediaId)
                val result = if (collect) RetrofitClient.API_SERVICE.collectMedia(
                    currentPlayMediaId
                ) else RetrofitClient.API_SERVICE.unCollectMedia(currentPlayMediaId)
                result.apiData()

            } catch (t: Throwable) {

            }
        }
    }


    /**
     * Matches by id: a known episode is replaced at its index, so its order is kept, and an
     * unknown one is appended. Either way the player's playlist is rebuilt. Example: [a, b] plus a
     * new b gives [a, b'], while [a] plus c gives [a, c].
     */
    private fun updateSubEpisodeInfo(newSubEpisodeInfo: MediaSubEpisodeInfo) {
        mediaPlaylist.firstOrNull { it.id == newSubEpisodeInfo.id }?.apply {
            mediaPlaylist[mediaPlaylist.indexOf(this)] = newSubEpisodeInfo
        } ?: mediaPlaylist.add(newSubEpisodeInfo)
        updatePlayerPlaylist()

    }

    /**
     * The player's list is rebuilt from scratch in mediaPlaylist order, so skip next and previous
     * follow the same order that isFirstSubEpisodeMedia and isLastSubEpisodeMedia check.
     */
    private fun updatePlayerPlaylist() {
        val playList = ArrayList<SongInfo>()
        mediaPlaylist.forEach {
            playList.add(
                SongInfo(
                    it.id,
                    it.audioUrl,
                    it.name,
                    songCover = it.mediaImageUrl,
                    duration = it.duration
                )
            )
        }
        StarrySky.with().updatePlayList(playList)

    }

    /**
     * Writes on the IO dispatcher, and a failure is only logged. A record whose userId is "-1" is
     * rewritten to the current userId before saving, for example "-1" becomes "42" while user 42
     * is logged in.
     */
    private fun updateMediaPlayRecord(mediaPlayRecordEntity: MediaPlayRecordEntity) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                LogHelper.d("PlayManager", "更新${mediaPlayRecordEntity.subEpisodeId}的播放记录${mediaPlayRecordEntity}")
                if (mediaPlayRecordEntity.userId == "-1" && mediaPlayRecordEntity.userId != userId) {
                    mediaPlayRecordEntity.userId = userId
                }
                SadaDatabase.instance.mediaPlayRecordDao()
                    .updateMediaPlayRecord(mediaPlayRecordEntity)
            } catch (e: Exception) {
                LogHelper.e("PlayManager", "更新播放记录失败:${e}")
            }
        }
    }

    //上报播放记录
    private fun uploadUserPlayHistory() {
        // Skipped when logged out or with no current episode. The episode and position are
        // captured on the calling thread before the coroutine starts; the player position in ms is
        // divided by 1000 to get whole seconds, for example 95,400 ms becomes 95.
        if (!isLogin()) return
        val currentPlayMediaSubEpisodeInfo =
            currentPlayMediaSubEpisodeInfo.value ?: return
        val currentPlayTime = (StarrySky.with().playingPosition / 1000).toInt()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                LogHelper.d("PlayManager", "上报${currentPlayMediaSubEpisodeInfo}的播放记录")
                val result = RetrofitClient.API_SERVICE.uploadUserPlayHistory(
                    mediaId = currentPlayMediaId,
                    subEpisodeId = currentPlayMediaSubEpisodeInfo.id,
                    currentPlayTime = currentPlayTime
                )
                result.apiData()

            } catch (e: Exception) {
                LogHelper.e("PlayManager", "上报播放记录失败:${e}")
            }
        }
    }


}
