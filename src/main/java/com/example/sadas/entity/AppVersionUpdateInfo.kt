package com.example.sadas.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * An empty downloadUrl means there is no newer version.
 */
@Parcelize
data class AppVersionUpdateInfo(
    val versionName: String, // 版本名称
    val descriptionList: List<String>, // 更新说明
    val downloadUrl: String, // 下载地址
    val canIgnore: Boolean // 是否可以忽略本次更新
) : Parcelable
