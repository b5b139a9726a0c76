/*
 * Plays one of two bundled notice sounds on a single StarrySky player and calls back when the
 * sound finishes. startPlayNoticeAudio posts its work to the main thread. There it tears down any
 * previous player and builds a fresh one with caching on and notifications off. It then attaches
 * the end listener and starts the asset URL. release stops playback, clears listeners and the
 * playlist, and nulls the field, so each notice starts on a new player.
 */
package com.example.sadas.play

import android.os.Handler
import android.os.Looper

import com.example.sadas.utils.LogHelper
import com.lzx.starrysky.OnPlayerEventListener
import com.lzx.starrysky.StarrySkyPlayer
import com.lzx.starrysky.control.PlayerControl
import com.lzx.starrysky.manager.PlaybackStage

object NoticeAudioPlayer {
    private var player: PlayerControl? = null

    fun startPlayNoticeAudio(noticeType: Int, onNoticeEnd: () -> Unit) {
        // All setup runs on the main looper, whatever thread calls this, and in posting order.
        Handler(Looper.getMainLooper()).post {
            release()
            if (player == null) {
                player = StarrySkyPlayer(false).apply {
                    setOpenCache(true)
                    setNotificationSwitch(false)
                }.with().apply {
                    skipMediaQueue(true)
                }
            }
            player?.addPlayerEventListener(object: OnPlayerEventListener {
                override fun onPlaybackStageChange(stage: PlaybackStage) {
                    // Only an IDLE stage whose isStop is false counts as the notice ending, so
                    // onNoticeEnd is not called for that stop case.
                    if (stage.stage == PlaybackStage.IDLE && !stage.isStop) {
                        LogHelper.i("NoticeAudioPlayer", "noticeType: $noticeType 提示完毕")
                        onNoticeEnd()
                    }
                }
            }, "NoticePlayerEventListener")
            // noticeType 0 selects the free-part notice; every other value selects the all-media
            // notice.
            if (noticeType == 0) {
                player?.playMusicByUrl("asset:///audio/free_part_end_notice.MP3")
            } else {
                player?.playMusicByUrl("asset:///audio/all_media_end_notice.MP3")
            }
        }
    }

    fun release() {
        player?.apply {
            pauseMusic()
            stopMusic()
            removeProgressListener("NoticePlayerEventListener")
            clearPlayerEventListener()
            clearPlayList()
            release()
        }
        player = null
    }
}
