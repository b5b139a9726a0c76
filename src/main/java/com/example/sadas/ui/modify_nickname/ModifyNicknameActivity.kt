/*
 * Lets the user edit their nickname. The current one arrives in the start intent and is shown cut
 * to its first 30 characters, with a live length counter. Save sends the trimmed text to
 * ModifyNicknameViewModel, and the screen closes with a toast when modifySuccess fires.
 */
package com.example.sadas.ui.modify_nickname

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import androidx.core.widget.doAfterTextChanged
import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.view.SadaTextView

class ModifyNicknameActivity : BaseVmActivity<ModifyNicknameViewModel>() {
    companion object {
        private const val NICKNAME_KEY = "nickname_key"

        /**
         * [nickname] is the current one, shown for editing.
         */
        fun startActivity(context: Context?, nickname: String) {
            // A null context starts nothing.
            context?.let {
                it.startActivity(Intent(it, ModifyNicknameActivity::class.java).putExtra(NICKNAME_KEY, nickname))
            }
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        val tvInputTextLimit = findViewById<SadaTextView>(R.id.tvInputTextLimit)
        findViewById<EditText>(R.id.etInputNickname).apply {
            // Registered before setText, so the counter also shows the starting length, for
            // example 5/30 for a five-letter name.
            doAfterTextChanged {
                tvInputTextLimit.text = "${it?.length ?: 0}/30"
            }
            // A missing extra becomes an empty field.
            setText(intent.getStringExtra(NICKNAME_KEY).orEmpty().take(30))
            // Puts the cursor after the prefilled name.
            setSelection(text.length)
        }
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
        findViewById<SadaTextView>(R.id.tvSave).singleClick {
            val nickname = findViewById<EditText>(R.id.etInputNickname).text.toString().trim()
            // Input made only of whitespace is empty after trim and is rejected with a toast.
            if (nickname.isEmpty()) {
                showToast(R.string.please_input_nickname_text)
            } else {
                mViewModel.fetchModifyNickname(nickname)
            }
        }
    }

    override fun initObserver() {
        mViewModel.modifySuccess.observe(this) {
            showToast(R.string.modify_nickname_success_text)
            finish()
        }
    }

    override fun layoutRes(): Int = R.layout.activity_modify_nickname

    override fun viewModelClass(): Class<ModifyNicknameViewModel> = ModifyNicknameViewModel::class.java
}
