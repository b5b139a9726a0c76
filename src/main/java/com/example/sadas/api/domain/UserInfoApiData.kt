/*
 * Immutable user profile record in which every field accepts null.
 */
package com.example.sadas.api.domain

data class UserInfoApiData(
    val id: String?,
    val nickName: String?,
    val avatar: String?,
    val openId: String?,
    val wxNickName: String?,
    val phone: String?,
    val gender: Int?,
    val age: String?,
    val city: String?,
    val isMember: Boolean?,
    val memberExpireTime: String?,
    val isMemberDrama: Boolean?,
    val memberDramaExpireTime: String?
)
