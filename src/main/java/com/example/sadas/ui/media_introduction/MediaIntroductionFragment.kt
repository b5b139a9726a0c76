/*
 * Shows the details of the sub-episode PlayManager is currently playing and opens its detail
 * screen on tap. The observer redraws the image, VIP flag and texts on every new sub-episode
 * value. The click listener reads PlayManager.currentPlayMediaId at tap time, so the fragment
 * keeps no state of its own.
 */
package com.example.sadas.ui.media_introduction

import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.singleClick
import com.example.sadas.play.PlayManager
import com.example.sadas.ui.media_detail.MediaDetailActivity
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.dpToPx
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

class MediaIntroductionFragment : BaseVmFragment<BaseViewModel>() {
    companion object {
        fun newInstance(): MediaIntroductionFragment = MediaIntroductionFragment()
    }

    override fun layoutRes(): Int = R.layout.fragment_media_introduction

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initListener() {
        // The id is read when tapped, not when the listener is set, so a track change after setup
        // still opens the current media. It is passed in both id positions, with "playPage" and a
        // null label.
        requireView().findViewById<ConstraintLayout>(R.id.clMediaIntroductionContainer).singleClick {
            MediaDetailActivity.startActivity(
                context,
                PlayManager.currentPlayMediaId,
                "playPage",
                null,
                PlayManager.currentPlayMediaId
            )
        }
    }

    override fun initObserver() {
        // Each emission looks the views up again through requireView, which throws if it runs
        // while the fragment has no view.
        PlayManager.currentPlayMediaSubEpisodeInfo.observe(this) {
            requireView().findViewById<ImageView>(R.id.ivMediaImage).loadImage(
                it.mediaImageUrl,
                ImageOptions().apply {
                    cornersRadius = 5f.dpToPx().toInt()
                }
            )

            requireView().findViewById<ImageView>(R.id.ivMediaVipFlag).visibility =
                if (it.needVip) View.VISIBLE else View.GONE

            requireView().findViewById<SadaTextView>(R.id.tvMediaName).text = it.mediaName

            requireView().findViewById<SadaTextView>(R.id.tvMediaUpdateRule).text = it.mediaUpdateRule

            requireView().findViewById<SadaTextView>(R.id.tvMediaDesc).text = it.mediaDesc

            requireView().findViewById<SadaTextView>(R.id.tvMediaSubEpisodeName).text = it.name

            requireView().findViewById<SadaTextView>(R.id.tvMediaSubEpisodeContent).text = it.content

            // Lets the episode content scroll inside its own text view when it is taller than the
            // view.
            requireView().findViewById<SadaTextView>(R.id.tvMediaSubEpisodeContent).movementMethod = ScrollingMovementMethod.getInstance()
        }
    }
}
