/*
 * Builds one shared OkHttp client and Retrofit instance for the release host and exposes a lazily
 * created ApiService.
 */
package com.example.sadas.api

import com.example.sadas.api.interceptor.CommonParamsInterceptor
import com.example.sadas.api.interceptor.DecryptResponseInterceptor
import com.example.sadas.api.interceptor.HttpResponseLogInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Requests pass through the interceptors in the order they were added. Responses return
     * through them in reverse order.
     */
    private val OK_HTTP_CLIENT = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS))
            .addInterceptor(CommonParamsInterceptor()).addInterceptor(HttpResponseLogInterceptor())
            .addInterceptor(DecryptResponseInterceptor()).build()

    /**
     * Reads the sada.api.host property once, when the object initializes, so the property must be
     * set before RetrofitClient is first used.
     */
    internal val RETROFIT: Retrofit =
        Retrofit.Builder().client(OK_HTTP_CLIENT).baseUrl(withApiHost(RELEASE_API_HOST)).addConverterFactory(
            GsonConverterFactory.create()
        ).build()

    val API_SERVICE: ApiService by lazy { RETROFIT.create(ApiService::class.java) }
}
