/*
 * Glide helpers that load images into views or fetch bitmaps. The URL overload of loadImage builds
 * options through formatOptions and can add blur, then reports the outcome through optional
 * callbacks. The drawable overload reuses formatOptions without blur or callbacks. loadMaskImage
 * crops and masks, and getBitmap fetches a sized bitmap on the application context. Each helper
 * catches exceptions thrown while building the request.
 */
package com.example.sadas.utils

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.lzx.starrysky.utils.orDef
import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.MaskTransformation

fun ImageView.loadImage(
    url: String?,
    imageOptions: ImageOptions? = null,
    onSuccess: (() -> Unit)? = null,
    onFailure: (() -> Unit)? = null
) {
    // Any exception while building or starting the request is only logged, and neither callback
    // runs.
    try {
        Glide.with(this)
            .load(url)
            .apply(formatOptions(imageOptions).run {
                // With null imageOptions the blur test falls back to orDef's default.
                if (imageOptions?.blur.orDef()) {
                    // transform replaces any earlier transformation, so the shape set by
                    // formatOptions is read back and passed first, followed by the blur;
                    // listOfNotNull drops it when no shape was set.
                    @Suppress("UNCHECKED_CAST")
                    val shape = transformations[Bitmap::class.java] as Transformation<Bitmap>?
                    this.transform(*listOfNotNull(shape, BlurTransformation(25, 2)).toTypedArray())
                } else this
            })
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    onFailure?.invoke()
                    // Returning false lets Glide still put the error or fallback drawable into the
                    // view after the callback.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    onSuccess?.invoke()
                    // Returning false lets Glide set the loaded drawable into the view itself.
                    return false
                }
            })
            .into(this)
    } catch (e: Exception) {
        LogHelper.e("ImageLoader", "图片加载异常")
    }
}

/**
 * Null imageOptions gives bare options with no crop. Otherwise the first matching case wins:
 * circle, per-corner radii, uniform radius, then plain CenterCrop. For example, topLeftRadius 8
 * with cornersRadius 16 rounds only the top-left corner, at 8.
 */
private fun formatOptions(imageOptions: ImageOptions?): RequestOptions {
    if (imageOptions == null) return RequestOptions()
    val options = RequestOptions()
        .placeholder(imageOptions.placeholder)
        .error(imageOptions.error)
        .fallback(imageOptions.fallback)
    return when {
        imageOptions.circleCrop -> {
            // The image is centre-cropped to the view before being cut into a circle.
            options.transform(
                MultiTransformation(
                    CenterCrop(),
                    CircleCrop()
                )
            )
        }

        // One positive corner is enough, and the others then stay square at 0.
        imageOptions.topLeftRadius > 0 || imageOptions.topRightRadius > 0 || imageOptions.bottomLeftRadius > 0 || imageOptions.bottomRightRadius > 0 -> {
            options.transform(
                MultiTransformation(
                    CenterCrop(),
                    GranularRoundedCorners(
                        imageOptions.topLeftRadius,
                        imageOptions.topRightRadius,
                        imageOptions.bottomRightRadius,
                        imageOptions.bottomLeftRadius
                    )
                )
            )
        }

        imageOptions.cornersRadius > 0 -> {
            options.transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(imageOptions.cornersRadius)
                )
            )
        }

        else -> {
            // Even with no shape options, the image is still centre-cropped.
            options.transform(
                CenterCrop()
            )
        }
    }
}

//添加遮罩
fun ImageView.loadMaskImage(imageUrl: String, maskDrawableResId: Int) {
    // R.drawable.mask_image shows while loading; the image is then centre-cropped and masked with
    // maskDrawableResId, and failures are only logged.
    try {
        Glide
            .with(this)
            .load(imageUrl)
            .placeholder(R.drawable.mask_image)
            .apply(
                RequestOptions.bitmapTransform(
                    MultiTransformation(
                        CenterCrop(),
                        MaskTransformation(maskDrawableResId)
                    )
                )
            )
            .into(this)
    } catch (e: Exception) {
        LogHelper.e("ImageLoader", "图片加载异常")
    }
}

//加载本地图片
fun ImageView.loadImage(drawable: Drawable, imageOptions: ImageOptions? = null) {
    // Local drawables get the same shape handling as URLs but no blur and no callbacks.
    try {
        Glide
            .with(this)
            .load(drawable)
            .apply(formatOptions(imageOptions))
            .into(this)
    } catch (e: Exception) {
        LogHelper.e("ImageLoader", "图片加载异常")
    }
}

/**
 * Loading on the application context keeps the request independent of any view or activity. The
 * bitmap is requested at width by height, and onGet receives it, or null on a failed load or a
 * thrown exception.
 */
fun String.getBitmap(width: Int, height: Int, onGet: (bitmap: Bitmap?) -> Unit) {
    try {
        Glide.with(SadaApplication.application)
            .asBitmap()
            .load(this)
            .into(object : CustomTarget<Bitmap>(width, height) {
                // The empty body means clearing the target does nothing here.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    onGet.invoke(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    onGet.invoke(null)
                }
            })
    } catch (e: Exception) {
        // A thrown exception still reaches the caller, as null.
        onGet.invoke(null)
    }
}
