package com.example.sadas.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.ApiException
import com.example.sadas.api.RetrofitClient
import com.example.sadas.ext.showToast
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.utils.LogHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.async as coroutineAsync
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * View model whose requests run on the main thread scope of the view model, so blocks may write
 * LiveData values directly.
 */
open class BaseViewModel : ViewModel() {
    companion object {
        fun buildJsonRequestBody(map: Map<String, Any?>): RequestBody {
            return JSONObject(map).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        }
    }

    val pageLoadingShow: MutableLiveData<Boolean> = MutableLiveData()

    val loadContentStatus: MutableLiveData<LoadContentStatus> = MutableLiveData()

    protected val apiService get() = RetrofitClient.API_SERVICE

    /**
     * Runs [block]; a failure is logged, shown as a toast when [showErrorToast], and handed to
     * [error]. A failed load that is not a refresh turns a page still loading into the error page.
     */
    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        error: suspend (Throwable) -> Unit = {},
        showErrorToast: Boolean = true,
        isRefresh: Boolean = false
    ): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            LogHelper.e("BaseViewModel", e.toString())
            // Code 510 (purchase needed) is answered by the callers with the buy dialog.
            if (showErrorToast && (e as? ApiException)?.code != 510) {
                val app = SadaApplication.application
                showToast(app, if (e is IOException) app.getString(R.string.network_error_text) else e.message)
            }
            if (!isRefresh && loadContentStatus.value == LoadContentStatus.DEFAULT_LOADING) {
                loadContentStatus.value = LoadContentStatus.ERROR
            }
            error(e)
        }
    }

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block, error = {})

    /**
     * Runs [block] concurrently inside a [launch] block; a failure fails that block.
     */
    protected fun <T> CoroutineScope.async(block: suspend CoroutineScope.() -> T): Deferred<T> =
        coroutineAsync(block = block)
}
