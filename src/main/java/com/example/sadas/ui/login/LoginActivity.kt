/*
 * Runs the login screen: a phone number and SMS code form, a WeChat button and a policy checkbox.
 * Clicks hand input to LoginViewModel, whose countdown and loginSuccess LiveData update the code
 * button and close the screen. The WeChat path sends an auth request to the WeChat app and waits
 * for its code on Bus under WX_LOGIN_ACCESS_TOKEN before calling fetchWechatLogin. Both login
 * paths first pass through afterPolicyAgreed, and the checkbox state is only the selected flag of
 * ivSelectPolicyStateLeft.
 */
package com.example.sadas.ui.login

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.USER_PRIVACY_POLICY_URL
import com.example.sadas.api.USER_SERVICE_POLICY_URL
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.buildPolicySpannableString
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.Bus
import com.example.sadas.utils.WX_LOGIN_ACCESS_TOKEN
import com.example.sadas.view.SadaTextView
import com.tencent.mm.opensdk.modelmsg.SendAuth

/**
 * Login by phone and SMS verify code, or through WeChat; both need the policies agreed first.
 */
class LoginActivity : BaseVmActivity<LoginViewModel>() {
    companion object {
        /**
         * A null context starts nothing.
         */
        fun startActivity(context: Context?) {
            context?.let {
                it.startActivity(Intent(it, LoginActivity::class.java))
            }
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        findViewById<SadaTextView>(R.id.tvLoginPolicyText).apply {
            text = buildPolicyText(R.string.read_and_agree_policy_text)
            // LinkMovementMethod makes the policy link spans clickable.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    override fun initListener() {
        val etInputPhoneNumber = findViewById<EditText>(R.id.etInputPhoneNumber)
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
        // The clear button shows only while the field holds text.
        etInputPhoneNumber.doAfterTextChanged {
            findViewById<ImageView>(R.id.ivClearInputPhoneNumber).visibility =
                if (it.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<ImageView>(R.id.ivClearInputPhoneNumber).singleClick {
            etInputPhoneNumber.setText("")
        }
        findViewById<SadaTextView>(R.id.tvGetVerifyCode).singleClick {
            // The view model checks the number against ^1\d{10}$ (11 digits starting with 1) and
            // shows a toast instead of sending when it does not match.
            mViewModel.fetchVerifyCode(etInputPhoneNumber.text.toString().trim())
        }
        findViewById<ImageView>(R.id.ivSelectPolicyStateLeft).singleClick {
            // This selected flag is the policy checkbox that afterPolicyAgreed reads.
            it.isSelected = !it.isSelected
        }
        findViewById<SadaTextView>(R.id.tvVerifyCodeLogin).singleClick {
            val phone = etInputPhoneNumber.text.toString().trim()
            val verifyCode = findViewById<EditText>(R.id.etInputVerifyCode).text.toString().trim()
            // Empty fields are rejected before the policy check, so the policy dialog only appears
            // for a filled-in form.
            when {
                phone.isEmpty() -> showToast(R.string.please_input_phone_number_text)
                verifyCode.isEmpty() -> showToast(R.string.please_input_verify_code_text)
                else -> afterPolicyAgreed { mViewModel.fetchVerifyCodeLogin(phone, verifyCode) }
            }
        }
        findViewById<LinearLayout>(R.id.llWechatLogin).singleClick {
            afterPolicyAgreed {
                if (!SadaApplication.wxApi.isWXAppInstalled) {
                    showToast(R.string.please_install_wechat_text)
                } else {
                    // WXEntryActivity posts the code under wx_login_access_token for any state but the bind one.
                    SadaApplication.wxApi.sendReq(SendAuth.Req().apply {
                        scope = "snsapi_userinfo"
                        state = "wechat_login"
                    })
                }
            }
        }
    }

    override fun initObserver() {
        // Each tick of the 60-to-0 countdown rewrites the get-code button, which is enabled again
        // at 0.
        mViewModel.verifyCodeCountDown.observe(this) {
            findViewById<SadaTextView>(R.id.tvGetVerifyCode).showVerifyCodeCountDown(it)
        }
        // Fires for both phone and WeChat login, after the view model has saved the login data.
        mViewModel.loginSuccess.observe(this) {
            showToast(R.string.login_success_text)
            finish()
        }
        // Receives the WeChat auth code posted on the bus and exchanges it for a login, with this
        // activity as the lifecycle owner.
        Bus.observe<String>(WX_LOGIN_ACCESS_TOKEN, this) {
            mViewModel.fetchWechatLogin(it)
        }
    }

    /**
     * Turns the service and privacy policy names inside the given text into links to their URLs.
     */
    private fun buildPolicyText(textRes: Int): CharSequence = buildPolicySpannableString(
        getString(textRes),
        getString(R.string.user_service_policy_text) to USER_SERVICE_POLICY_URL,
        getString(R.string.user_privacy_policy_text) to USER_PRIVACY_POLICY_URL
    )

    /**
     * Runs [action] at once when the policy box is ticked; otherwise asks first, and agreeing
     * ticks the box and runs it.
     */
    private fun afterPolicyAgreed(action: () -> Unit) {
        val ivSelectPolicyState = findViewById<ImageView>(R.id.ivSelectPolicyStateLeft)
        if (ivSelectPolicyState.isSelected) {
            action()
            return
        }
        // Builds a new dialog on each call. Disagreeing only dismisses it, so the action is
        // dropped.
        Dialog(this, R.style.TransparentDialog).apply {
            setContentView(R.layout.dialog_login_confirm_policy)
            findViewById<TextView>(R.id.tvLoginPolicyText).apply {
                text = buildPolicyText(R.string.confirm_login_policy_text)
                movementMethod = LinkMovementMethod.getInstance()
            }
            findViewById<TextView>(R.id.tvDisagree).singleClick {
                dismiss()
            }
            findViewById<TextView>(R.id.tvAgree).singleClick {
                // Ticking the box here lets later attempts skip the dialog.
                ivSelectPolicyState.isSelected = true
                dismiss()
                action()
            }
        }.show()
    }

    override fun layoutRes(): Int = R.layout.activity_login

    override fun viewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java
}
