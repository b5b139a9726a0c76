/*
 * Reuses one activity for both pages by swapping the content view. showPage stores the old code,
 * swaps the layout, resets the countdown, then reruns initView and initListener.
 * oldPhoneVerifyCode doubles as the page marker and is only sent, together with the new phone, at
 * the final confirm.
 */
package com.example.sadas.ui.change_bind_phone

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.safePhone
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.login.showVerifyCodeCountDown
import com.example.sadas.view.SadaTextView

/**
 * Changes the bound phone in two pages: an SMS code sent to the current phone, then the new phone
 * with its own code. Back on the second page returns to the first.
 */
class ChangeBindPhoneActivity : BaseVmActivity<ChangeBindPhoneViewModel>() {
    companion object {
        private const val BIND_PHONE_KEY = "bind_phone_key"

        fun startActivity(context: Context?, bindPhone: String) {
            context?.let {
                it.startActivity(Intent(it, ChangeBindPhoneActivity::class.java).putExtra(BIND_PHONE_KEY, bindPhone))
            }
        }
    }

    /**
     * Empty if the extra is missing. It is shown masked on the first page and is where the first
     * code is sent.
     */
    private val bindPhone by lazy { intent.getStringExtra(BIND_PHONE_KEY).orEmpty() }

    // Set once the current phone's code is entered; the second page is shown only then.
    private var oldPhoneVerifyCode: String? = null

    override fun initView() {
        changeStatusBarDarkMode(true)
        // The current-number view is filled only while the first page is shown.
        if (oldPhoneVerifyCode == null) {
            findViewById<SadaTextView>(R.id.tvCurrentPhoneNumber).text = bindPhone.safePhone()
        }
    }

    override fun initListener() {
        // The same id is looked up on both pages, so this one lookup serves whichever layout is
        // shown.
        val etInputVerifyCode = findViewById<EditText>(R.id.etInputVerifyCode)
        findViewById<ImageView>(R.id.ivBack).singleClick {
            onBackPressed()
        }
        // Copied into a local so the lambdas below capture a non-null String.
        val oldCode = oldPhoneVerifyCode
        if (oldCode == null) {
            findViewById<SadaTextView>(R.id.tvGetVerifyCode).singleClick {
                mViewModel.fetchVerifyCode(bindPhone)
            }
            findViewById<SadaTextView>(R.id.tvNextStep).singleClick {
                val verifyCode = etInputVerifyCode.text.toString().trim()
                if (verifyCode.isEmpty()) {
                    showToast(R.string.please_input_verify_code_text)
                } else {
                    // Nothing is sent to the server here. The code is stored, and it goes out with
                    // the new phone at confirm.
                    showPage(verifyCode)
                }
            }
        } else {
            val etInputPhoneNumber = findViewById<EditText>(R.id.etInputPhoneNumber)
            findViewById<SadaTextView>(R.id.tvGetVerifyCode).singleClick {
                mViewModel.fetchVerifyCode(etInputPhoneNumber.text.toString().trim())
            }
            findViewById<SadaTextView>(R.id.tvConfirm).singleClick {
                val newPhone = etInputPhoneNumber.text.toString().trim()
                val verifyCode = etInputVerifyCode.text.toString().trim()
                // The phone is checked first, so only one toast shows at a time.
                when {
                    newPhone.isEmpty() -> showToast(R.string.please_input_phone_number_text)
                    verifyCode.isEmpty() -> showToast(R.string.please_input_verify_code_text)
                    else -> mViewModel.fetchModifyPhoneNumber(newPhone, verifyCode, oldCode)
                }
            }
        }
    }

    override fun initObserver() {
        mViewModel.verifyCodeCountDown.observe(this) {
            findViewById<SadaTextView>(R.id.tvGetVerifyCode).showVerifyCodeCountDown(it)
        }
        mViewModel.changeSuccess.observe(this) {
            finish()
        }
    }

    /**
     * The first page with a null [oldPhoneVerifyCode], else the new phone's page.
     */
    private fun showPage(oldPhoneVerifyCode: String?) {
        this.oldPhoneVerifyCode = oldPhoneVerifyCode
        // Null picks the first layout, and any code picks the new-phone layout.
        setContentView(if (oldPhoneVerifyCode == null) R.layout.activity_change_bind_phone else R.layout.activity_modify_bind_phone)
        // Both pages share one countdown in the view model, so each page starts from a reset one.
        mViewModel.resetVerifyCodeCountDown()
        // initView runs again because setContentView replaced the views it fills.
        initView()
        initListener()
    }

    override fun onBackPressed() {
        // Back from the second page drops the old code and returns to the first. From the first
        // page it closes the activity.
        if (oldPhoneVerifyCode != null) showPage(null) else super.onBackPressed()
    }

    override fun layoutRes(): Int = R.layout.activity_change_bind_phone

    override fun viewModelClass(): Class<ChangeBindPhoneViewModel> = ChangeBindPhoneViewModel::class.java
}
