/*
 * Shows a titled web page whose URL and title arrive as intent extras set by the companion's
 * startActivity. A BridgeWebView is placed inside AgentWeb, and AgentWeb's WebViewClient forwards
 * URL loading and page-finished events to a BridgeWebViewClient. That client wraps the same view,
 * so the bridge sees the page's traffic. Back presses, from the system or the back icon, first
 * step back through the web history and close the activity only when there is none.
 */
package com.example.sadas.ui.web

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

import com.example.sadas.R
import com.example.sadas.base.BaseViewModel
import com.example.sadas.base.BaseVmActivity
import com.example.sadas.ext.singleClick
import com.example.sadas.view.SadaTextView
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient

class WebActivity: BaseVmActivity<BaseViewModel>() {

    /**
     * The same instance is wrapped by the bridge client and handed to AgentWeb through setWebView,
     * so both act on one view.
     */
    private lateinit var jsBridgeWebView: BridgeWebView

    override fun layoutRes(): Int = R.layout.activity_web

    override fun viewModelClass(): Class<BaseViewModel> = BaseViewModel::class.java

    /**
     * This is assigned only in initView, and onBackPressed reads it, so reading it before initView
     * throws.
     */
    private lateinit var agentWeb: AgentWeb

    override fun initView() {
        changeStatusBarDarkMode(true)
        findViewById<SadaTextView>(R.id.tvTitle).text = intent.getStringExtra(URL_TITLE_KEY)

        // This must be created before the builder chain, because the WebViewClient below captures
        // it when the client is constructed.
        jsBridgeWebView = BridgeWebView(this)
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                findViewById(R.id.flWebContainer),
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            .useDefaultIndicator(-1, 2)
            .setWebChromeClient(WebChromeClient())
            .setWebViewClient(object: WebViewClient() {
                // The bridge client wraps jsBridgeWebView, so the bridge's own URLs are recognised
                // for the view AgentWeb displays.
                private val jsBridgeWebViewClient = BridgeWebViewClient(jsBridgeWebView)

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // When the bridge consumes the URL, loading stops here; only other URLs reach
                    // AgentWeb's default handling.
                    if (jsBridgeWebViewClient.shouldOverrideUrlLoading(view, url)) {
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }

                // This is the request-based overload, and it converts request.url to a string so
                // the same bridge check runs as in the older overload.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest
                ): Boolean {
                    if (jsBridgeWebViewClient.shouldOverrideUrlLoading(view, request.url.toString())) {
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // This runs after AgentWeb's own handling, so the bridge client does its
                    // page-finished work for every loaded page.
                    jsBridgeWebViewClient.onPageFinished(view, url)
                }

            })
            .setWebView(jsBridgeWebView)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setAgentWebWebSettings(object : AbsAgentWebSettings() {
                // The empty body leaves this AgentWeb binding hook doing nothing.
                override fun bindAgentWebSupport(agentWeb: AgentWeb?) {
                }
            })
            .createAgentWeb()
            .ready()
            .go(intent.getStringExtra(URL_KEY))
    }

    override fun initListener() {
        // The icon calls onBackPressed, so it gets the same web-history handling as the system
        // back key.
        findViewById<ImageView>(R.id.ivBack).singleClick {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // back() reports whether AgentWeb went back in the web history, and only when it did not
        // does the activity close.
        if (!agentWeb.back()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val URL_KEY = "url_key"
        private const val URL_TITLE_KEY = "url_title_key"

        /**
         * A null context starts nothing, and the call returns silently.
         */
        fun startActivity(context: Context?, url: String, urlTitle: String) {
            context?.apply {
                val intent = Intent(this, WebActivity::class.java)
                intent.putExtra(URL_KEY, url)
                intent.putExtra(URL_TITLE_KEY, urlTitle)
                // Inside apply this resolves to the context's own startActivity, not to the
                // companion function.
                startActivity(intent)
            }
        }
    }

}
