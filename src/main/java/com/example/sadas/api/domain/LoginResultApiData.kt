/*
 * Carries the login result, all nullable, including whether this login is the first.
 */
package com.example.sadas.api.domain

data class LoginResultApiData(
    val token: String?, // 登录后获取的token
    val sadaUserId: String?, // 当前用户的Id
    val isFirstLogin: Boolean?
)
