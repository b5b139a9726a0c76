package com.example.sadas.entity

/**
 * Guide [guideId] is drawn around the screen point ([xPos], [yPos]); -1 when it needs no point.
 */
data class GuideInfo(
    val guideId: Int,
    private val xPos: Int,
    private val yPos: Int
) {
    val guideViewX: Int
        get() = xPos

    val guideViewY: Int
        get() = yPos
}
