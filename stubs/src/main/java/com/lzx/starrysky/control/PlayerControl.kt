// Stand-in for StarrySky (not served here): the player. It keeps the playlist, runs the interceptors before each
// song, plays through android.media.MediaPlayer and reports stages, progress and the time-off countdown.
package com.lzx.starrysky.control

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.lzx.starrysky.OnPlayProgressListener
import com.lzx.starrysky.OnPlayerEventListener
import com.lzx.starrysky.OnTimeOffRemainTimeListener
import com.lzx.starrysky.SongInfo
import com.lzx.starrysky.StarrySkyInstall
import com.lzx.starrysky.intercept.InterceptCallback
import com.lzx.starrysky.intercept.StarrySkyInterceptor
import com.lzx.starrysky.manager.PlaybackStage

class RepeatMode(val repeatMode: Int, val isLoop: Boolean) {
    companion object {
        /** In list order; at the end of the list it stops, or starts over when isLoop. */
        const val REPEAT_MODE_NONE = 100
        /** The same song again. */
        const val REPEAT_MODE_ONE = 200
    }
}

class PlayerControl internal constructor(internal var interceptors: List<StarrySkyInterceptor>) {
    private val handler = Handler(Looper.getMainLooper())
    private val playList = ArrayList<SongInfo>()
    private var currIndex = -1
    private var current: SongInfo? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenReady = true
    private var pendingSeek = -1L
    private var skipQueue = false
    private var mode = RepeatMode(RepeatMode.REPEAT_MODE_NONE, false)
    private val progressListeners = LinkedHashMap<String, OnPlayProgressListener>()
    private val eventListeners = LinkedHashMap<String, OnPlayerEventListener>()
    private var timeOffListener: OnTimeOffRemainTimeListener? = null
    private var timeOffEnd = 0L
    private var timeOffPause = true
    private var timeOffFinishSong = false
    private var stopAfterCurrent = false

    private val progressTick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (!prepared || !p.isPlaying) return
            val pos = p.currentPosition.toLong()
            val duration = p.duration.toLong()
            progressListeners.values.toList().forEach { it.onPlayProgress(pos, duration) }
            handler.postDelayed(this, 1000)
        }
    }

    private val timeOffTick = object : Runnable {
        override fun run() {
            val remain = timeOffEnd - SystemClock.elapsedRealtime()
            if (remain > 0) {
                timeOffListener?.onRemainTime(remain, false)
                handler.postDelayed(this, 1000)
            } else if (timeOffFinishSong && isPlaying()) {
                // the current song plays to its end, then onCompletion stops
                stopAfterCurrent = true
            } else {
                timeOffListener?.onRemainTime(0, true)
                if (timeOffPause) pauseMusic() else stopMusic()
            }
        }
    }

    val repeatMode: RepeatMode get() = mode

    val playingPosition: Long
        get() = player?.takeIf { prepared }?.currentPosition?.toLong() ?: maxOf(pendingSeek, 0)

    fun getNowPlayingSongId(): String = current?.songId ?: ""

    fun skipMediaQueue(skip: Boolean): PlayerControl {
        skipQueue = skip
        return this
    }

    fun updatePlayList(list: MutableList<SongInfo>) {
        playList.clear()
        playList.addAll(list)
        updateCurrIndex()
    }

    fun clearPlayList() {
        playList.clear()
        currIndex = -1
    }

    /** Points the list index back at the song that is loaded in the player. */
    fun updateCurrIndex() {
        currIndex = playList.indexOfFirst { it.songId == current?.songId }
    }

    fun playMusicById(songId: String) {
        val index = playList.indexOfFirst { it.songId == songId }
        if (index >= 0) playAt(index)
    }

    fun playMusicByUrl(url: String) {
        val song = SongInfo(url, url)
        if (!skipQueue) {
            playList.add(song)
            currIndex = playList.size - 1
        }
        runInterceptors(song, 0)
    }

    fun skipToNext() {
        when {
            currIndex + 1 < playList.size -> playAt(currIndex + 1)
            mode.isLoop && playList.isNotEmpty() -> playAt(0)
        }
    }

    fun skipToPrevious() {
        when {
            currIndex > 0 -> playAt(currIndex - 1)
            mode.isLoop && playList.isNotEmpty() -> playAt(playList.size - 1)
        }
    }

    fun pauseMusic() {
        val p = player ?: return
        if (prepared && !p.isPlaying) return
        if (prepared) p.pause() else playWhenReady = false
        handler.removeCallbacks(progressTick)
        dispatch(PlaybackStage.PAUSE)
    }

    fun restoreMusic() {
        val p = player
        when {
            p == null -> current?.let { runInterceptors(it, 0) }
            !prepared -> playWhenReady = true
            !p.isPlaying -> startPlayer(p)
        }
    }

    fun stopMusic() {
        if (player == null) return
        releasePlayer()
        dispatch(PlaybackStage.IDLE, isStop = true)
    }

    fun seekTo(pos: Long, isPlayWhenPaused: Boolean) {
        val p = player
        if (p == null || !prepared) {
            pendingSeek = pos
            return
        }
        p.seekTo(pos.toInt())
        if (isPlayWhenPaused && !p.isPlaying) startPlayer(p)
    }

    fun setRepeatMode(repeatMode: Int, isLoop: Boolean) {
        mode = RepeatMode(repeatMode, isLoop)
    }

    /** Pauses ([isPause]) or stops after [time] ms, or at the end of the song then playing ([finishCurrSong]); 0 cancels. */
    fun stopByTimedOff(time: Long, isPause: Boolean, finishCurrSong: Boolean) {
        handler.removeCallbacks(timeOffTick)
        stopAfterCurrent = false
        if (time <= 0) return
        timeOffEnd = SystemClock.elapsedRealtime() + time
        timeOffPause = isPause
        timeOffFinishSong = finishCurrSong
        handler.post(timeOffTick)
    }

    fun setOnPlayProgressListener(listener: OnPlayProgressListener, tag: String) {
        progressListeners[tag] = listener
    }

    fun removeProgressListener(tag: String) {
        progressListeners.remove(tag)
    }

    fun setOnTimeOffRemainTimeListener(listener: OnTimeOffRemainTimeListener) {
        timeOffListener = listener
    }

    fun addPlayerEventListener(listener: OnPlayerEventListener, tag: String) {
        eventListeners[tag] = listener
    }

    fun clearPlayerEventListener() {
        eventListeners.clear()
    }

    fun release() {
        releasePlayer()
        handler.removeCallbacksAndMessages(null)
        current = null
    }

    private fun isPlaying() = prepared && player?.isPlaying == true

    private fun playAt(index: Int) {
        currIndex = index
        runInterceptors(playList[index], 0)
    }

    private fun runInterceptors(song: SongInfo?, index: Int) {
        if (index == interceptors.size) {
            song?.let { start(it) }
            return
        }
        interceptors[index].process(song, object : InterceptCallback {
            override fun onNext(songInfo: SongInfo?) = runInterceptors(songInfo, index + 1)

            override fun onInterrupt(msg: String?) {
                releasePlayer()
                dispatch(PlaybackStage.ERROR, song, errorMsg = msg)
            }
        })
    }

    private fun start(song: SongInfo) {
        releasePlayer()
        val switched = current?.songId != song.songId
        current = song
        pendingSeek = -1
        playWhenReady = true
        if (switched) dispatch(PlaybackStage.SWITCH)
        dispatch(PlaybackStage.BUFFERING)
        val p = MediaPlayer()
        player = p
        p.setOnPreparedListener {
            prepared = true
            if (pendingSeek >= 0) it.seekTo(pendingSeek.toInt())
            pendingSeek = -1
            if (playWhenReady) startPlayer(it)
        }
        p.setOnCompletionListener { onCompletion() }
        p.setOnErrorListener { _, what, extra ->
            releasePlayer()
            dispatch(PlaybackStage.ERROR, errorMsg = "MediaPlayer error $what/$extra")
            true
        }
        try {
            val url = song.songUrl
            if (url.startsWith(ASSET)) {
                StarrySkyInstall.application!!.assets.openFd(url.removePrefix(ASSET)).use {
                    p.setDataSource(it.fileDescriptor, it.startOffset, it.length)
                }
            } else {
                p.setDataSource(url)
            }
            p.prepareAsync()
        } catch (e: Exception) {
            releasePlayer()
            dispatch(PlaybackStage.ERROR, errorMsg = e.toString())
        }
    }

    private fun startPlayer(p: MediaPlayer) {
        p.start()
        dispatch(PlaybackStage.PLAYING)
        handler.removeCallbacks(progressTick)
        handler.post(progressTick)
    }

    private fun onCompletion() {
        handler.removeCallbacks(progressTick)
        if (stopAfterCurrent) {
            stopAfterCurrent = false
            timeOffListener?.onRemainTime(0, true)
            dispatch(PlaybackStage.IDLE)
            return
        }
        dispatch(PlaybackStage.IDLE)
        when {
            mode.repeatMode == RepeatMode.REPEAT_MODE_ONE -> current?.let { runInterceptors(it, 0) }
            currIndex >= 0 -> skipToNext()
        }
    }

    private fun releasePlayer() {
        handler.removeCallbacks(progressTick)
        player?.release()
        player = null
        prepared = false
    }

    private fun dispatch(stage: String, song: SongInfo? = current, isStop: Boolean = false, errorMsg: String? = null) {
        val playbackStage = PlaybackStage().also {
            it.stage = stage
            it.songInfo = song
            it.isStop = isStop
            it.errorMsg = errorMsg
        }
        eventListeners.values.toList().forEach { it.onPlaybackStageChange(playbackStage) }
    }

    private companion object {
        const val ASSET = "asset:///"
    }
}
