package com.example.sadas.brvah.provider

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Default itemType 4 routes this row of rank groups to MediaTopRankListProvider.
 */
data class TemplateTopRankList(
    val topRankList: List<TemplateTopRank>,
    override val itemType: Int = 4
) : MultiItemEntity
