package com.example.sadas.api.interceptor

import com.example.sadas.utils.LogHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs each request's method, URL, response code and body; the body is peeked, so it is still
 * read in full by the caller.
 */
class HttpResponseLogInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        LogHelper.d(
            "HttpResponse",
            "${request.method} ${request.url} ${response.code}: ${response.peekBody(1024 * 1024).string()}"
        )
        return response
    }
}
