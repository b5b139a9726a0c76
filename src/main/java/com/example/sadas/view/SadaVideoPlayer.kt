/*
 * Wraps a MediaPlayer in a small state machine. setUp stores a url, and start creates and prepares
 * the player lazily. The player's listeners move the state through changeState, which runs the
 * progress ticker and the callbacks. The texture surface and the player may appear in either
 * order, and whichever comes second attaches the surface. playWhenReady and pendingSeek keep
 * requests made before preparation finishes. releasePlayer resets the player fields but not state.
 */
package com.example.sadas.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.example.sadas.R

/**
 * Short video player: plays one url through [MediaPlayer] into the surface_container of
 * layout_sada_video_player. Nothing is loaded before the first [start]; [setUp] and [release]
 * drop the current player.
 */
class SadaVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private enum class State { NORMAL, PREPARING, PLAYING, BUFFERING, PAUSE, COMPLETE, ERROR }

    private var state = State.NORMAL
    private var url = ""
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only between the prepared callback and the next release; play, pause and seek reach the
     * player directly only then.
     */
    private var prepared = false
    private var playWhenReady = false
    /**
     * -1 means none; the last seek requested before preparation wins.
     */
    private var pendingSeek = -1L
    private var surface: Surface? = null

    private var onVideoPosterVisible: ((Boolean) -> Unit)? = null
    private var onVideoStart: (() -> Unit)? = null
    private var onVideoPause: (() -> Unit)? = null
    private var onProgressUpdate: ((Long) -> Unit)? = null
    private var onVideoBuffering: (() -> Unit)? = null
    private var onVideoError: (() -> Unit)? = null
    private var onVideoComplete: (() -> Unit)? = null

    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reports the position every 100 ms; changeState posts it only for PLAYING or BUFFERING.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            mediaPlayer?.let { onProgressUpdate?.invoke(it.currentPosition.toLong()) }
            progressHandler.postDelayed(this, 100)
        }
    }

    init {
        inflate(context, R.layout.layout_sada_video_player, this)
        findViewById<ViewGroup>(R.id.surface_container).addView(
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        // A player that already exists gets the new surface now; otherwise prepare
                        // attaches it.
                        surface = Surface(texture).also { mediaPlayer?.setSurface(it) }
                    }

                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        mediaPlayer?.setSurface(null)
                        surface?.release()
                        surface = null
                        // Returning true lets the TextureView release its texture.
                        return true
                    }

                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * [cacheWithPlay] and [title] are not used; the url is streamed as it is.
     */
    fun setUp(url: String, cacheWithPlay: Boolean, title: String) {
        // Any previous player is dropped, so a new url always begins with a fresh prepare.
        releasePlayer()
        this.url = url
        changeState(State.NORMAL)
    }

    /**
     * Starts, resumes or replays. An empty url (a locked episode) has nothing to play.
     */
    fun start() {
        if (url.isEmpty()) return
        val player = mediaPlayer
        when {
            player == null -> prepare()
            // While preparing, start only marks playback to begin once ready.
            !prepared -> {
                playWhenReady = true
                changeState(State.PREPARING)
            }
            // Prepared but not playing, i.e. paused or complete, resumes; after completion
            // MediaPlayer starts again from the beginning. After an error the player is null, so
            // start prepares again.
            !player.isPlaying -> {
                player.start()
                changeState(State.PLAYING)
            }
        }
    }

    fun pause() {
        val player = mediaPlayer ?: return
        // Before preparation a pause only cancels the pending start, so the prepared listener ends
        // in PAUSE.
        if (!prepared) {
            playWhenReady = false
        } else if (player.isPlaying) {
            player.pause()
            changeState(State.PAUSE)
        }
    }

    fun seekTo(position: Long) {
        val player = mediaPlayer
        if (player != null && prepared) {
            player.seekTo(position.toInt())
        } else {
            pendingSeek = position
        }
    }

    fun seekTo(position: Int) = seekTo(position.toLong())

    /**
     * A preparation that will start counts as playing.
     */
    fun isInPlayingState(): Boolean =
        state == State.PLAYING || state == State.BUFFERING || (state == State.PREPARING && playWhenReady)

    fun release() {
        releasePlayer()
        // Set directly rather than through changeState, so release fires no callbacks.
        state = State.NORMAL
    }

    fun setOnVideoPosterVisible(listener: (Boolean) -> Unit) {
        onVideoPosterVisible = listener
    }

    fun setOnVideoStart(listener: () -> Unit) {
        onVideoStart = listener
    }

    fun setOnVideoPause(listener: () -> Unit) {
        onVideoPause = listener
    }

    fun setOnProgressUpdate(listener: (Long) -> Unit) {
        onProgressUpdate = listener
    }

    fun setOnVideoBuffering(listener: () -> Unit) {
        onVideoBuffering = listener
    }

    fun setOnVideoError(listener: () -> Unit) {
        onVideoError = listener
    }

    fun setOnVideoComplete(listener: () -> Unit) {
        onVideoComplete = listener
    }

    private fun prepare() {
        // start is the only caller, so playback begins once prepared unless pause intervenes.
        playWhenReady = true
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener {
            prepared = true
            // The seek is applied before start, so playback begins at the requested position.
            if (pendingSeek >= 0) {
                it.seekTo(pendingSeek.toInt())
                pendingSeek = -1L
            }
            if (playWhenReady) it.start()
            changeState(if (playWhenReady) State.PLAYING else State.PAUSE)
        }
        player.setOnInfoListener { _, what, _ ->
            when (what) {
                // Buffering is tracked only from PLAYING, so a buffering start while paused
                // changes nothing.
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> if (state == State.PLAYING) changeState(State.BUFFERING)
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> if (state == State.BUFFERING) changeState(State.PLAYING)
            }
            false
        }
        // Completion is only reported at the real end of the stream; releasing or replacing the
        // player never reports it.
        player.setOnCompletionListener { changeState(State.COMPLETE) }
        player.setOnErrorListener { _, _, _ ->
            releasePlayer()
            changeState(State.ERROR)
            // Returning true marks the error handled, so the completion listener is not also
            // called.
            true
        }
        changeState(State.PREPARING)
        try {
            surface?.let { player.setSurface(it) }
            player.setDataSource(url)
            // Preparation runs asynchronously; the prepared or error listener continues from here.
            player.prepareAsync()
        } catch (e: Exception) {
            // The player is dropped, so a later start prepares again.
            releasePlayer()
            changeState(State.ERROR)
        }
    }

    private fun releasePlayer() {
        progressHandler.removeCallbacks(progressRunnable)
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
        playWhenReady = false
        pendingSeek = -1L
    }

    private fun changeState(newState: State) {
        val oldState = state
        state = newState
        // The ticker is always removed and reposted only for PLAYING or BUFFERING, so at most one
        // is pending.
        progressHandler.removeCallbacks(progressRunnable)
        if (newState == State.PLAYING || newState == State.BUFFERING) {
            progressHandler.postDelayed(progressRunnable, 100)
        }
        when (newState) {
            // The poster shows on entering NORMAL or PREPARING, except when coming from PREPARING;
            // for example, a second start while preparing does not repeat it.
            State.NORMAL, State.PREPARING -> if (oldState != State.PREPARING) onVideoPosterVisible?.invoke(true)
            State.PLAYING -> {
                // The poster hides only when playback follows preparation, and onVideoStart is
                // skipped when play resumes from buffering.
                if (oldState == State.PREPARING) onVideoPosterVisible?.invoke(false)
                if (oldState != State.BUFFERING) onVideoStart?.invoke()
            }
            State.BUFFERING -> onVideoBuffering?.invoke()
            State.PAUSE -> {
                // Prepared with the start cancelled: the poster hides and the pause is reported.
                if (oldState == State.PREPARING) onVideoPosterVisible?.invoke(false)
                onVideoPause?.invoke()
            }
            State.COMPLETE -> onVideoComplete?.invoke()
            State.ERROR -> onVideoError?.invoke()
        }
    }
}
