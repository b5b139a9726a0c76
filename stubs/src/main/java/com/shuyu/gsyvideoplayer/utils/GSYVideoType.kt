// Stand-in for GSYVideoPlayer (not served here): holds the render and show (scaling) types.
package com.shuyu.gsyvideoplayer.utils

object GSYVideoType {
    const val TEXTURE = 0

    private var renderType = TEXTURE
    private var showType = 0

    fun setRenderType(type: Int) {
        renderType = type
    }

    fun getRenderType() = renderType

    fun setShowType(type: Int) {
        showType = type
    }

    fun getShowType() = showType
}
