/*
 * A single-page form. The get-code button asks the view model to send an SMS code to the typed
 * number, and confirm checks both fields before calling fetchBindPhone. The countdown LiveData
 * redraws the get-code button, and bindSuccess closes the page.
 */
package com.example.sadas.ui.bind_phone

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.login.showVerifyCodeCountDown
import com.example.sadas.view.SadaTextView

/**
 * Binds a phone number, checked by SMS code, to the logged-in account.
 */
class BindPhoneActivity : BaseVmActivity<BindPhoneViewModel>() {
    companion object {
        fun startActivity(context: Context?) {
            context?.let {
                it.startActivity(Intent(it, BindPhoneActivity::class.java))
            }
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
    }

    override fun initListener() {
        val etInputPhoneNumber = findViewById<EditText>(R.id.etInputPhoneNumber)
        // Back closes directly, since this page has no inner steps.
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
        findViewById<SadaTextView>(R.id.tvGetVerifyCode).singleClick {
            // Sends the trimmed number as typed. No emptiness check is made on this path.
            mViewModel.fetchVerifyCode(etInputPhoneNumber.text.toString().trim())
        }
        findViewById<SadaTextView>(R.id.tvConfirm).singleClick {
            val phone = etInputPhoneNumber.text.toString().trim()
            val verifyCode = findViewById<EditText>(R.id.etInputVerifyCode).text.toString().trim()
            // The phone is checked first, so when both fields are empty only the phone toast
            // shows.
            when {
                phone.isEmpty() -> showToast(R.string.please_input_phone_number_text)
                verifyCode.isEmpty() -> showToast(R.string.please_input_verify_code_text)
                else -> mViewModel.fetchBindPhone(phone, verifyCode)
            }
        }
    }

    override fun initObserver() {
        mViewModel.verifyCodeCountDown.observe(this) {
            // Each countdown value from the view model redraws the button through
            // showVerifyCodeCountDown.
            findViewById<SadaTextView>(R.id.tvGetVerifyCode).showVerifyCodeCountDown(it)
        }
        mViewModel.bindSuccess.observe(this) {
            // Other screens learn of the bind from the bus message the view model posts, so this
            // page only has to close.
            finish()
        }
    }

    override fun layoutRes(): Int = R.layout.activity_bind_phone

    override fun viewModelClass(): Class<BindPhoneViewModel> = BindPhoneViewModel::class.java
}
