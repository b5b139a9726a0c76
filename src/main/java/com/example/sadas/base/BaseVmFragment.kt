/*
 * A base fragment that inflates the page layout, optionally wrapping it in a FrameLayout with a
 * hidden loading overlay, and creates a fragment-scoped ViewModel once the view exists. It then
 * runs the subclass setup hooks in a fixed order. It wires the ViewModel's pageLoadingShow and
 * loadContentStatus LiveData to that overlay and to an optional LoadSir page-state service. The
 * first onResume runs initData once, and every resume records pageInTime.
 */
package com.example.sadas.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.example.sadas.R
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.getLoadSir
import com.example.sadas.loadsir.setLoadContentStatus
import com.kingja.loadsir.core.LoadService

abstract class BaseVmFragment<VM : BaseViewModel> : Fragment() {

    /**
     * Assigned in onViewCreated, so reading it from a constructor, onAttach or onCreate throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mViewModel: VM

    /**
     * Stays null unless providePageStateContainer returns a view, and in that case status updates
     * reach nobody.
     */
    protected var loadSirService: LoadService<Any>? = null

    protected var pageInTime: Long = 0
    /**
     * Kept on the fragment instance rather than the view, so a view rebuilt from the back stack
     * does not run initData a second time.
     */
    protected var lazyLoaded: Boolean = false
        private set

    protected abstract fun viewModelClass(): Class<VM>

    protected abstract fun layoutRes(): Int

    //页面首次可见时调用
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

    /**
     * Returning true makes onCreateView wrap the layout through injectProgress.
     */
    open fun needInjectLoadingView(): Boolean {
        return false
    }

    /**
     * findViewById gives null when the id is absent, so this does nothing on pages without
     * R.id.clPageLoadingRoot; requireView throws if called while no view exists.
     */
    fun changeLoadingShowState(show: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.clPageLoadingRoot)?.visibility =
            if (show) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return if (needInjectLoadingView()) {
            injectProgress(layoutRes())
        } else {
            inflater.inflate(layoutRes(), container, false)
        }
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ViewModelProvider(this) scopes the ViewModel to this fragment so it survives
        // configuration changes; it must come before the hooks, which may read mViewModel.
        mViewModel = ViewModelProvider(this).get(viewModelClass())

        initView()
        initListener()
        initObserver()
        // The common observers are added after the subclass observers, so on each LiveData update
        // the subclass handlers registered first are notified first.
        initCommonObserver()

        initPageState()
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before initData so that a re-entrant resume cannot start loading twice.
        if (!lazyLoaded) {
            lazyLoaded = true
            initData()
        }
        pageInTime = System.currentTimeMillis()
    }

    private fun initCommonObserver() {
        // Bound to viewLifecycleOwner, so observers are dropped when the view is destroyed and are
        // registered afresh on the next onViewCreated without piling up.
        mViewModel.pageLoadingShow.observe(viewLifecycleOwner) {
            changeLoadingShowState(it)
        }

        mViewModel.loadContentStatus.observe(viewLifecycleOwner) {
            // The success hook runs before LoadSir switches state, so it sees the page before the
            // success layout is shown.
            if (it == LoadContentStatus.SUCCESS)
                onPageLoadSuccess()
            loadSirService?.setLoadContentStatus(it)
        }
    }

    @CallSuper
    open fun initPageState() {
        // providePageStateContainer is called twice here, so an override must return the same view
        // each time.
        if (providePageStateContainer() == null) return
        loadSirService = getLoadSir().register(providePageStateContainer()!!) {
            pageStateErrorRetryAction()
        }
    }

    /**
     * The page layout is added first and the overlay second, so the overlay draws on top of the
     * page: full width, content height, centred, and starting as GONE.
     */
    private fun injectProgress(@LayoutRes layoutRes: Int): FrameLayout? {

        return context?.let {
            FrameLayout(it).apply {
                // Inflated with a null parent, so the layout parameters declared on that layout's
                // root are dropped and the FrameLayout's default parameters apply.
                addView(View.inflate(this.context, layoutRes, null))

                val progressLayout =
                    View.inflate(this.context, R.layout.layout_loading, null).apply {

                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            gravity = Gravity.CENTER
                        }

                        visibility = View.GONE
                    }

                addView(progressLayout)
            }
        }
    }

}
