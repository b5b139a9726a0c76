/*
 * Runs three pages in one activity by swapping layouts. showStep sets step, calls setContentView
 * and then reruns initListener, which binds only the views of the current page. The countdown and
 * unregister results come from view-model LiveData observed once for the whole activity. For that
 * reason the countdown observer looks its view up on each update.
 */
package com.example.sadas.ui.account_safe

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.safePhone
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.ui.login.showVerifyCodeCountDown
import com.example.sadas.view.SadaTextView

/**
 * Account safety, whose one action is unregistering: a warning page, then a page verifying the
 * bound phone by SMS code. Back leads to the previous page.
 */
class AccountSafeActivity : BaseVmActivity<AccountSafeViewModel>() {
    companion object {
        private const val BIND_PHONE_KEY = "bind_phone_key"

        fun startActivity(context: Context?, bindPhone: String) {
            context?.let {
                it.startActivity(Intent(it, AccountSafeActivity::class.java).putExtra(BIND_PHONE_KEY, bindPhone))
            }
        }
    }

    /**
     * Indexed by step: 0 is the entry page, 1 the warning, 2 the phone check. layoutRes uses index
     * 0.
     */
    private val stepLayouts = listOf(
        R.layout.activity_account_safe,
        R.layout.activity_unregister_account_warning,
        R.layout.activity_unregister_account
    )

    /**
     * Current index into stepLayouts, read by initListener and onBackPressed.
     */
    private var step = 0

    /**
     * Empty when the extra is missing. Step 1 treats that as having no bound phone.
     */
    private val bindPhone by lazy { intent.getStringExtra(BIND_PHONE_KEY).orEmpty() }

    override fun initView() {
        changeStatusBarDarkMode(true)
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            onBackPressed()
        }
        // Only the current page's views are bound, because after setContentView the other layouts'
        // views are no longer in the activity.
        when (step) {
            0 -> findViewById<LinearLayout>(R.id.llUnregisterAccountContainer).singleClick {
                showStep(1)
            }
            1 -> findViewById<SadaTextView>(R.id.tvNextStep).singleClick {
                // The account is verified through its bound phone.
                if (bindPhone.isEmpty()) showToast(R.string.please_bind_phone_first_text) else showStep(2)
            }
            else -> {
                // Masked for display. A 7-digit number shows in full, since length 7 leaves zero
                // stars.
                findViewById<SadaTextView>(R.id.tvCurrentPhoneNumber).text = bindPhone.safePhone()
                findViewById<SadaTextView>(R.id.tvGetVerifyCode).apply {
                    // A newly shown page starts from the current countdown value, so a running
                    // countdown carries over when going back and forth. Null counts as 0.
                    showVerifyCodeCountDown(mViewModel.verifyCodeCountDown.value ?: 0)
                    singleClick { mViewModel.fetchVerifyCode(bindPhone) }
                }
                findViewById<SadaTextView>(R.id.tvConfirm).singleClick {
                    val verifyCode = findViewById<EditText>(R.id.etInputVerifyCode).text.toString().trim()
                    if (verifyCode.isEmpty()) {
                        showToast(R.string.please_input_verify_code_text)
                    } else {
                        mViewModel.fetchUnregisterAccount(verifyCode)
                    }
                }
            }
        }
    }

    override fun initObserver() {
        // The button exists only on the last page. Elsewhere the lookup gives null and the update
        // is skipped.
        mViewModel.verifyCodeCountDown.observe(this) {
            findViewById<SadaTextView?>(R.id.tvGetVerifyCode)?.showVerifyCodeCountDown(it)
        }
        mViewModel.unregisterSuccess.observe(this) {
            showToast(R.string.unregister_account_success_text)
            // By the time this fires, the view model has already cleared the login store.
            finish()
        }
    }

    private fun showStep(step: Int) {
        this.step = step
        setContentView(stepLayouts[step])
        initListener()
    }

    override fun onBackPressed() {
        // Back, including the ivBack button, steps to the previous page. Only at step 0 does the
        // activity itself close.
        if (step > 0) showStep(step - 1) else super.onBackPressed()
    }

    override fun layoutRes(): Int = stepLayouts[0]

    override fun viewModelClass(): Class<AccountSafeViewModel> = AccountSafeViewModel::class.java
}
