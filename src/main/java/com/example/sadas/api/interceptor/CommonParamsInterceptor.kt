/*
 * Attaches common headers to each outgoing OkHttp request, then passes it down the chain.
 */
package com.example.sadas.api.interceptor

import com.example.sadas.store.userLanguage
import com.example.sadas.store.userToken
import com.example.sadas.utils.DEVICE_ID_KEY
import com.example.sadas.utils.J_PUSH_REGISTRATION_ID_KEY
import com.example.sadas.utils.getSpValue
import okhttp3.Interceptor
import okhttp3.Response

class CommonParamsInterceptor: Interceptor {
    /**
     * Builds a new request because OkHttp requests are immutable; stored values are read on every
     * call, so token or language changes reach the next request.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends, keeping any same-named header already present.
        return chain.proceed(
            chain.request().newBuilder().addHeader("deviceId", getSpValue(
                DEVICE_ID_KEY, ""))
                .addHeader("X-Access-Token", userToken)
                .addHeader("X-APP-VERSION", "v1.2.0")
                .addHeader("X-APP-CLIENT", "Android")
                .addHeader("X-APP-LANGUAGE", userLanguage)
                .addHeader("X-APP-J-PUSH-REGISTRATION-ID",
                    getSpValue(
                        J_PUSH_REGISTRATION_ID_KEY, ""))
                .build())
    }
}
