package com.example.sadas.ui.login

import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.base.BaseViewModel
import com.example.sadas.ext.showToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows the get-code button of a verify code form: enabled at 0, else the seconds left.
 */
fun TextView.showVerifyCodeCountDown(second: Int) {
    isEnabled = second == 0
    text = if (second == 0) context.getString(R.string.get_verify_code_text)
    else context.getString(R.string.remain_time_get_verify_code_again_text, second)
}

/**
 * Sends SMS verify codes. Once one is sent, verifyCodeCountDown counts the seconds from 60 down to
 * 0 before another may be asked for.
 */
open class VerifyCodeViewModel : BaseViewModel() {

    val verifyCodeCountDown = MutableLiveData<Int>()

    private var countDownJob: Job? = null

    fun fetchVerifyCode(phone: String) {
        if (!phone.matches(Regex("^1\\d{10}$"))) {
            SadaApplication.application.showToast(R.string.please_input_correct_phone_number_text)
            return
        }
        launch({
            apiService.getVerifyCode(buildJsonRequestBody(mapOf("phone" to phone))).apiData()
            SadaApplication.application.showToast(R.string.verify_code_send_text)
            countDownJob?.cancel()
            countDownJob = viewModelScope.launch {
                for (second in 60 downTo 0) {
                    verifyCodeCountDown.value = second
                    delay(1000)
                }
            }
        })
    }

    /**
     * A form for another phone number may ask for its code at once.
     */
    fun resetVerifyCodeCountDown() {
        countDownJob?.cancel()
        verifyCodeCountDown.value = 0
    }
}
