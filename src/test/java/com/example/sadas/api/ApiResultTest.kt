/*
 * Checks how ApiResult.apiData turns a parsed response into its data or an ApiException that
 * carries the response's code and message.
 */
package com.example.sadas.api

import com.example.sadas.api.domain.MediaSubEpisodeInfoApiData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiResultTest {

    /**
     * The anonymous TypeToken subclass keeps the generic argument, so Gson builds a
     * MediaSubEpisodeInfoApiData for result, not a map.
     */
    private fun parse(json: String): ApiResult<MediaSubEpisodeInfoApiData> =
        Gson().fromJson(json, object : TypeToken<ApiResult<MediaSubEpisodeInfoApiData>>() {}.type)

    @Test
    fun code510ThrowsPurchaseNeeded() {
        val e = assertThrows(ApiException::class.java) {
            parse("""{"code":510,"message":"请先购买"}""").apiData()
        }
        assertEquals(510, e.code)
        assertEquals("请先购买", e.message)
    }

    @Test
    fun missingResultThrowsEvenOnSuccessCode() {
        val e = assertThrows(ApiException::class.java) {
            // A success code alone is not enough: a missing result still throws, and the exception
            // keeps code 200.
            parse("""{"code":200,"message":"ok"}""").apiData()
        }
        assertEquals(200, e.code)
    }

    @Test
    fun successHandsOnResult() {
        val data = parse("""{"code":200,"message":"ok","result":{"id":"7","vip":true}}""")
        assertEquals("7", data.apiData().id)
    }
}
