package com.example.sadas.entity

/**
 * Guide [guideId] is drawn around the screen point ([guideViewX], [guideViewY]); -1 when it needs no point.
 */
data class GuideInfo(
    val guideId: Int,
    val guideViewX: Int,
    val guideViewY: Int
)
