package com.example.sadas.entity

/**
 * An empty downloadUrl means there is no newer version.
 */
data class AppVersionUpdateInfo(
    val versionName: String, // 版本名称
    val descriptionList: List<String>, // 更新说明
    val downloadUrl: String, // 下载地址
    val canIgnore: Boolean // 是否可以忽略本次更新
)
