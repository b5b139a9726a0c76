/*
 * The work is split across the lifecycle: onCreate sets the dialog style, onCreateView inflates
 * the layout and may stack a hidden loading overlay over it, onViewCreated builds the view model
 * and wires hooks and observers, and the first onResume loads data. pageLoadingShow toggles that
 * overlay, and loadContentStatus drives the LoadSir states.
 */
package com.example.sadas.base

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.example.sadas.R
import com.example.sadas.loadsir.LoadContentStatus
import com.example.sadas.loadsir.getLoadSir
import com.example.sadas.loadsir.setLoadContentStatus
import com.kingja.loadsir.core.LoadService

/**
 * Dialog counterpart of BaseVmFragment, on the transparent dialog style: the view model is created
 * once the view exists, initData runs on the first resume.
 */
abstract class BaseVmDialogFragment<VM : BaseViewModel> : DialogFragment() {

    protected lateinit var mViewModel: VM

    protected var loadSirService: LoadService<Any>? = null

    protected var pageInTime: Long = 0

    /**
     * Lives on the fragment, not the view, so initData runs once per instance even if the view is
     * rebuilt.
     */
    private var lazyLoaded: Boolean = false

    protected abstract fun viewModelClass(): Class<VM>

    protected abstract fun layoutRes(): Int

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

    open fun needInjectLoadingView(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog itself is built, which is when DialogFragment reads
        // the style.
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val content = inflater.inflate(layoutRes(), container, false)
        // With needInjectLoadingView false the layout is the whole view. Otherwise a FrameLayout
        // holds it, with the loading view added second so it is drawn on top.
        if (!needInjectLoadingView()) return content
        return FrameLayout(inflater.context).apply {
            addView(content)
            addView(inflater.inflate(R.layout.layout_loading, this, false).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                // Hidden until pageLoadingShow turns true.
                visibility = View.GONE
            })
        }
    }

    @CallSuper
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewModel = ViewModelProvider(this).get(viewModelClass())

        initView()
        initListener()
        initObserver()
        // The view is looked up by id on each change; the safe call skips it when the view holds
        // no clPageLoadingRoot.
        mViewModel.pageLoadingShow.observe(viewLifecycleOwner) {
            view.findViewById<FrameLayout>(R.id.clPageLoadingRoot)?.visibility =
                if (it) View.VISIBLE else View.GONE
        }
        // Bound to viewLifecycleOwner, so observers end with the view rather than with the
        // fragment and are not stacked twice when the view is rebuilt.
        mViewModel.loadContentStatus.observe(viewLifecycleOwner) {
            if (it == LoadContentStatus.SUCCESS)
                onPageLoadSuccess()
            loadSirService?.setLoadContentStatus(it)
        }
        initPageState()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated, so initData sees the view model and the page state already set
        // up.
        if (!lazyLoaded) {
            lazyLoaded = true
            initData()
        }
        pageInTime = System.currentTimeMillis()
    }

    @CallSuper
    open fun initPageState() {
        val container = providePageStateContainer() ?: return
        loadSirService = getLoadSir().register(container) {
            pageStateErrorRetryAction()
        }
    }
}
