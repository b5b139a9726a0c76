package com.example.sadas.api.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Responses come as plain JSON (no scheme or key is set anywhere), so they are handed on unchanged.
 */
class DecryptResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
