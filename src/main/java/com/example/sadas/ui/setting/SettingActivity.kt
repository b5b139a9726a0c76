/*
 * Settings screen that shows account binding state, notification permission, app version and
 * policy links, and sends taps on to login, binding, web page and dialog flows. initView first
 * fills the rows using only whether a login exists, initData asks SettingViewModel for user info
 * (only when logged in) and version info, and the observers then replace those placeholders with
 * real values. Bus events for login changes, WeChat auth codes and successful phone or WeChat
 * binding re-run these steps, so the screen refreshes in place. Most account click handlers read
 * the user info last held by the view model and do nothing until it has loaded.
 */
package com.example.sadas.ui.setting

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.USER_PRIVACY_POLICY_URL
import com.example.sadas.api.USER_SERVICE_POLICY_URL
import com.example.sadas.api.USER_SHARE_DATA_POLICY_URL
import com.example.sadas.api.withApiHost
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.dialog.ConfirmDialogConfig
import com.example.sadas.dialog.ConfirmDialogFragment
import com.example.sadas.dialog.UpdateDialogFragment
import com.example.sadas.ext.areNotificationsEnabled
import com.example.sadas.ext.getStringCompat
import com.example.sadas.ext.openNotificationSettingPage
import com.example.sadas.ext.requestWeChatBind
import com.example.sadas.ext.requestWeChatCustomerService
import com.example.sadas.ext.safePhone
import com.example.sadas.ext.showToast
import com.example.sadas.ext.singleClick
import com.example.sadas.store.clearLoginStore
import com.example.sadas.store.isLogin
import com.example.sadas.ui.account_safe.AccountSafeActivity
import com.example.sadas.ui.bind_phone.BindPhoneActivity
import com.example.sadas.ui.change_bind_phone.ChangeBindPhoneActivity
import com.example.sadas.ui.login.LoginActivity
import com.example.sadas.ui.user_privacy_collect.UserPrivacyCollectActivity
import com.example.sadas.ui.web.WebActivity
import com.example.sadas.utils.Bus
import com.example.sadas.view.SadaTextView
import com.suke.widget.SwitchButton

class SettingActivity : BaseVmActivity<SettingViewModel>() {
    companion object{
        /**
         * A null context is ignored, so nothing is started.
         */
        fun startActivity(context: Context?){
            context?.let {
                it.startActivity(Intent(it,SettingActivity::class.java))
            }
        }
    }

    override fun initView() {
        changeStatusBarDarkMode(true)
        // While logged in, "--" stays as a placeholder until the userInfo observer fills in the
        // real value; logged-out users see bind prompts instead.
        findViewById<SadaTextView>(R.id.tvBindPhone).setText(if (isLogin()) "--" else getString(R.string.goto_bind_text))
        findViewById<SadaTextView>(R.id.tvBindOrChangeBindPhone).setText(if (isLogin()) "--" else getString(R.string.bind_phone_number_text))
        findViewById<SadaTextView>(R.id.tvBindWechat).setText(if (isLogin()) "--" else getString(R.string.goto_bind_text))
        findViewById<LinearLayout>(R.id.llAccountSafe).visibility = if (isLogin()) View.VISIBLE else View.GONE
        findViewById<SadaTextView>(R.id.tvLoginOrLoginOut).setText(if (isLogin()) R.string.login_out_text else R.string.login_text)
        // The version label is a fixed literal rather than being read from the installed package.
        findViewById<SadaTextView>(R.id.tvCurrentAppVersion).text = "v1.2.0"
    }

    override fun initData() {
        // Only the user info needs a login; the version check runs either way.
        if (isLogin()){
            mViewModel.fetchUserInfo()
        }
        mViewModel.fetchCheckAppVersion()
    }

    override fun initObserver() {
        mViewModel.userInfo.observe(this) { userInfo ->
            findViewById<SadaTextView>(R.id.tvBindPhone).setText(if (userInfo.bindPhone.isEmpty()) getString(R.string.goto_bind_text) else userInfo.bindPhone.safePhone())
            findViewById<SadaTextView>(R.id.tvBindOrChangeBindPhone).setText(getString(if (userInfo.bindPhone.isNotEmpty()) R.string.change_bind_phone_number_text else R.string.bind_phone_number_text))
            findViewById<SadaTextView>(R.id.tvBindWechat).setText(if (userInfo.bindWechat) userInfo.bindWechatName else getString(R.string.goto_bind_text))
        }

        // A non-empty downloadUrl is the only sign of an update, and this visibility also decides
        // whether tapping the version row opens the update dialog.
        mViewModel.appVersionUpdateInfo.observe(this){ info ->
            findViewById<SadaTextView>(R.id.tvHaveNewVersion).visibility = if (info.downloadUrl.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // initView runs first to reset texts, the account safety row and the login button for the
        // new state, then initData refetches; after logout the user info fetch is skipped and the
        // placeholders stay.
        Bus.observeUserLoginState(this){
            initView()
            initData()
        }

        // The code carried by this event goes to the view model for binding; a later
        // BindWeChatSuccess event triggers the refetch that shows the bound name.
        Bus.observeWeChatBind(this){ code ->
            mViewModel.fetchBindWeChat(code)
        }

        Bus.observeBindWeChatSuccess(this){
            initData()
        }

        Bus.observeBindPhoneSuccess(this){
            initData()
        }
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).singleClick {
            finish()
        }
        findViewById<LinearLayout>(R.id.llBindOrChangeBindPhone).singleClick {
            if (isLogin()){
                // If user info has not loaded yet, the tap is silently ignored.
                mViewModel.userInfo.value?.let { userInfo ->
                    if (userInfo.bindPhone.isNotEmpty()){
                        ChangeBindPhoneActivity.startActivity(this, userInfo.bindPhone)
                    }else{
                        BindPhoneActivity.startActivity(this)
                    }
                }
            }else{
                LoginActivity.startActivity(this)
            }
        }
        findViewById<LinearLayout>(R.id.llBindWechat).singleClick {
            if (isLogin()){
                mViewModel.userInfo.value?.let { userInfo ->
                    if (!userInfo.bindWechat){
                        SadaApplication.wxApi.requestWeChatBind()
                    }
                }
            }else{
                LoginActivity.startActivity(this)
            }
        }
        findViewById<LinearLayout>(R.id.llAccountSafe).singleClick {
            if (isLogin()){
                mViewModel.userInfo.value?.let {
                    AccountSafeActivity.startActivity(this, it.bindPhone)
                }
            }else{
                LoginActivity.startActivity(this)
            }
        }
        // Both the row and the overlay view open the system notification settings instead of
        // toggling the switch; onResume then syncs the switch with the real permission.
        arrayOf<View>(findViewById<LinearLayout>(R.id.llNotificationSettingContainer), findViewById<View>(R.id.viewForceClickEvent)).forEach {
            it.singleClick {
                openNotificationSettingPage()
            }
        }
        findViewById<LinearLayout>(R.id.llVersionContainer).singleClick {
            // Reads the indicator set by the appVersionUpdateInfo observer, so the dialog can open
            // only after a check has reported a download URL.
            if (findViewById<SadaTextView>(R.id.tvHaveNewVersion).visibility != View.VISIBLE) return@singleClick
            // If no version info is held, the handler returns without showing anything.
            UpdateDialogFragment.newInstance().show(supportFragmentManager, mViewModel.appVersionUpdateInfo.value ?: return@singleClick)
        }
        findViewById<LinearLayout>(R.id.llUserServicePolicyContainer).singleClick {
            // The policy path constant is combined with the API host by withApiHost, and the page
            // title comes from a string resource.
            WebActivity.startActivity(this,withApiHost(USER_SERVICE_POLICY_URL), getStringCompat(R.string.user_service_policy_text))
        }
        findViewById<LinearLayout>(R.id.llUserPrivacyPolicyContainer).singleClick {
            WebActivity.startActivity(this,withApiHost(USER_PRIVACY_POLICY_URL), getStringCompat(R.string.user_privacy_policy_text))
        }
        findViewById<LinearLayout>(R.id.llUserShareDataPolicyContainer).singleClick {
            WebActivity.startActivity(this,withApiHost(USER_SHARE_DATA_POLICY_URL), getStringCompat(R.string.share_data_policy_text))
        }
        findViewById<LinearLayout>(R.id.llContactUs).singleClick {
            SadaApplication.wxApi.requestWeChatCustomerService()
        }
        findViewById<LinearLayout>(R.id.llUserPrivacyCollectContainer).singleClick {
            // A logged-in user without loaded info gets no navigation, while a logged-out user
            // opens the page with null info.
            val userInfo = if (isLogin()){
                mViewModel.userInfo.value ?: return@singleClick
            }else{
                null
            }
            UserPrivacyCollectActivity.startActivity(this, userInfo)
        }
        findViewById<SadaTextView>(R.id.tvLoginOrLoginOut).singleClick {
            if (isLogin()){
                // Confirming only clears the login store and shows a toast; this handler does not
                // re-initialise the screen itself.
                ConfirmDialogFragment.newInstance(
                    ConfirmDialogConfig(
                        getString(R.string.login_out_text),
                        getString(R.string.confirm_login_out_text),
                        getString(R.string.cancel_text),
                        getString(R.string.confirm_text),
                        onPositiveClickListener = {
                            clearLoginStore()
                            showToast(R.string.login_out_success_text)
                        }
                    )
                ).show(supportFragmentManager)
            }else{
                LoginActivity.startActivity(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the switch also picks up changes made in the system settings
        // page opened above.
        findViewById<SwitchButton>(R.id.sbAllowNotification).isChecked = areNotificationsEnabled()
    }

    override fun viewModelClass(): Class<SettingViewModel> {
        return SettingViewModel::class.java
    }

    override fun layoutRes(): Int {
        return R.layout.activity_setting
    }
}
