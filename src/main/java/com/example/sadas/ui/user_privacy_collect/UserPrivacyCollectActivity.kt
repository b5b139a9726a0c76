/*
 * startActivity puts the passed UserInfo, possibly null, into the intent. initView reads it back,
 * loads the avatar only when a user is present, and fills each text field from a map of view id to
 * value.
 */
package com.example.sadas.ui.user_privacy_collect

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.entity.UserInfo
import com.example.sadas.ext.safePhone
import com.example.sadas.ext.singleClick
import com.example.sadas.utils.ImageOptions
import com.example.sadas.utils.loadImage
import com.example.sadas.view.SadaTextView

/**
 * The personal information the app holds of the user; "--" where there is none, or for everything
 * when logged out.
 */
class UserPrivacyCollectActivity : BaseVmActivity<BaseViewModel>() {
    companion object {
        private const val USER_INFO_KEY = "user_info_key"

        /**
         * A null context does nothing; a null userInfo still opens the page, with every field
         * shown as "--".
         */
        fun startActivity(context: Context?, userInfo: UserInfo?) {
            context?.let {
                it.startActivity(Intent(it, UserPrivacyCollectActivity::class.java).putExtra(USER_INFO_KEY, userInfo))
            }
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        // Null when startActivity was given no user info.
        val userInfo = intent.getParcelableExtra<UserInfo>(USER_INFO_KEY)
        userInfo?.let {
            findViewById<ImageView>(R.id.ivUserHeadPic).loadImage(it.headPicUrl, ImageOptions().apply {
                circleCrop = true
                placeholder = R.drawable.ic_user_head_pic_default
                error = R.drawable.ic_user_head_pic_default
            })
        }
        // An empty bound phone counts as missing, and a present one passes through safePhone
        // first. A null female flag gives no gender text.
        mapOf(
            R.id.tvUsername to userInfo?.nickname,
            R.id.tvPhoneNumber to userInfo?.bindPhone?.takeIf { it.isNotEmpty() }?.safePhone(),
            R.id.tvUserGender to userInfo?.female?.let { getString(if (it) R.string.female_text else R.string.male_text) },
            R.id.tvUserAge to userInfo?.age,
            R.id.tvUserCity to userInfo?.city
        ).forEach { (id, value) ->
            findViewById<SadaTextView>(id).text = value.takeUnless { it.isNullOrEmpty() } ?: "--"
        }
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
    }

    override fun layoutRes(): Int = R.layout.activity_user_privacy_collect

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java
}
