/*
 * Unwraps a server response, returning the result only when code is 200 and non-null.
 */
package com.example.sadas.api

data class ApiResult<T>(val code: Int?, val message: String?, private val result: T?) {
    fun apiData(): T {
        if (code == 200 && result != null) {
            return result
        }
        throw ApiException(code ?: -1, message ?: "接口未响应msg信息")
    }
}
