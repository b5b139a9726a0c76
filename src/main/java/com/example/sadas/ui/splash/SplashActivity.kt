/*
 * Shows the launch screen, asks its view model to load the app configuration, and when that load
 * signals success opens the main screen and finishes itself so it is not left on the back stack.
 */
package com.example.sadas.ui.splash

import android.os.Build
import android.os.Bundle
import android.view.Window

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import com.example.sadas.R
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ui.main.MainActivity

class SplashActivity : BaseVmActivity<SplashViewModel>() {

    override fun viewModelClass(): Class<SplashViewModel> = SplashViewModel::class.java

    override fun layoutRes(): Int = R.layout.activity_splash

    override fun hideBar(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // installSplashScreen is called only on Android 12 (S) and later, and before
        // super.onCreate; on older versions splashScreen stays null and the safe call below does
        // nothing.
        val splashScreen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            installSplashScreen()
        } else null
        super.onCreate(savedInstanceState)
        splashScreen?.setOnExitAnimationListener { }
        mViewModel.fetchConfigInfo()
    }

    override fun initObserver() {
        // configInitSuccess is only ever set to true, so any emission means the configuration is
        // ready.
        mViewModel.configInitSuccess.observe(this) {
            MainActivity.startActivity(this, 4)
            finish()
        }
    }
}
