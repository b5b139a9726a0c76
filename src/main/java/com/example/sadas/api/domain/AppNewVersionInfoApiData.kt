package com.example.sadas.api.domain

/**
 * Every field may be null; versionDescription holds the change notes separated by commas.
 */
data class AppNewVersionInfoApiData(
    val appVersion: String?,//最新版本号
    val versionDescription: String?,//更新说明
    val versionUrl: String?,//下载地址
    val isForceUpdate: Boolean?//是否强制更新
)
