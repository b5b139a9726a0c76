/*
 * Subclasses supply the layout and the view model class and fill in the empty hooks. The view
 * model's loadContentStatus then drives the LoadSir page states once a container is registered.
 */
package com.example.sadas.base

import android.os.Bundle
import android.view.View
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.example.sadas.SadaActivityManager
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.getLoadSir
import com.example.sadas.loadsir.setLoadContentStatus
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.kingja.loadsir.core.LoadService

/**
 * Base activity: registers itself with SadaActivityManager while alive, draws under a transparent
 * status bar, creates its view model, then sets up views, listeners, observers, page state and
 * data in that order.
 */
abstract class BaseVmActivity<VM : BaseViewModel> : AppCompatActivity() {

    protected lateinit var mViewModel: VM

    /**
     * Stays null when providePageStateContainer returns null; status changes then reach only
     * onPageLoadSuccess.
     */
    protected var loadSirService: LoadService<Any>? = null

    protected var pageInTime: Long = 0

    protected abstract fun viewModelClass(): Class<VM>

    protected abstract fun layoutRes(): Int

    open fun hideBar(): Boolean = false

    open fun initData() {

    }

    open fun initObserver() {

    }

    open fun initView() {

    }

    open fun initListener() {

    }

    open fun providePageStateContainer(): View? {
        return null
    }

    open fun pageStateErrorRetryAction() {

    }

    open fun onPageLoadSuccess() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SadaActivityManager.addActivity(this)
        setContentView(layoutRes())
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(true).apply {
            if (hideBar()) hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
        }.init()
        // Scoped to this activity and created before any hook runs, so every hook may use
        // mViewModel.
        mViewModel = ViewModelProvider(this).get(viewModelClass())

        initView()
        initListener()
        initObserver()
        // LiveData delivers only once the activity is started, which is after initPageState has
        // registered LoadSir. So a status set during initData still reaches the page state.
        mViewModel.loadContentStatus.observe(this) {
            if (it == LoadContentStatus.SUCCESS)
                onPageLoadSuccess()
            loadSirService?.setLoadContentStatus(it)
        }
        initPageState()
        // Runs last, so any request it starts finds the page state already in place.
        initData()
    }

    override fun onResume() {
        super.onResume()
        // Reset on every resume, so it marks when the current visible stretch began.
        pageInTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        SadaActivityManager.removeActivity(this)
    }

    fun changeStatusBarDarkMode(dark: Boolean) {
        ImmersionBar.with(this).statusBarDarkFont(dark).init()
    }

    @CallSuper
    open fun initPageState() {
        // With no container there are no LoadSir states, and no retry action is wired up.
        val container = providePageStateContainer() ?: return
        loadSirService = getLoadSir().register(container) {
            pageStateErrorRetryAction()
        }
    }
}
