/*
 * newInstance stores both resource ids in the arguments, and initView reads them back onto the one
 * ImageView. The fragment uses the plain base view model.
 */
package com.example.sadas.ui.simple_image

import android.os.Bundle
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmFragment
import com.example.sadas.ext.getColorCompat

/**
 * A page that only shows an image, or a plain colour when no image is given.
 */
class SimpleImageFragment : BaseVmFragment<BaseViewModel>() {

    companion object {
        private const val IMAGE_RES_KEY = "image_res_key"
        private const val BG_COLOR_RES_KEY = "bg_color_res_key"

        /**
         * 0 stands for "not given" for either id, so calling with no arguments gives an empty,
         * uncoloured image.
         */
        fun newInstance(imageRes: Int = 0, bgColorRes: Int = 0): SimpleImageFragment {
            return SimpleImageFragment().apply {
                arguments = Bundle().apply {
                    putInt(IMAGE_RES_KEY, imageRes)
                    putInt(BG_COLOR_RES_KEY, bgColorRes)
                }
            }
        }
    }

    override fun layoutRes(): Int = R.layout.fragment_simple_image

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    override fun initView() {
        requireView().findViewById<ImageView>(R.id.ivSimpleImage).apply {
            // The colour goes on the view's background, so it shows behind a transparent image, or
            // alone when no image is set.
            arguments?.getInt(BG_COLOR_RES_KEY)?.takeIf { it != 0 }?.let {
                setBackgroundColor(context.getColorCompat(it))
            }
            arguments?.getInt(IMAGE_RES_KEY)?.takeIf { it != 0 }?.let {
                setImageResource(it)
            }
        }
    }
}
