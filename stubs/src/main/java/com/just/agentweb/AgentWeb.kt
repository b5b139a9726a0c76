// Stand-in for AgentWeb (not served here): puts the given WebView into the given parent with the given clients,
// loads the url and steps back in its history.
package com.just.agentweb

import android.annotation.SuppressLint
import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView

open class WebChromeClient : android.webkit.WebChromeClient()

open class WebViewClient : android.webkit.WebViewClient()

abstract class AbsAgentWebSettings {
    abstract fun bindAgentWebSupport(agentWeb: AgentWeb?)
}

class AgentWeb private constructor(val webView: WebView) {
    enum class SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    fun ready(): AgentWeb = this

    fun go(url: String?): AgentWeb {
        if (!url.isNullOrEmpty()) webView.loadUrl(url)
        return this
    }

    /** Goes back in the web history; false when there is nothing to go back to. */
    fun back(): Boolean {
        if (!webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    class Builder internal constructor(private val activity: Activity) {
        private var parent: ViewGroup? = null
        private var layoutParams: ViewGroup.LayoutParams? = null
        private var chromeClient: android.webkit.WebChromeClient? = null
        private var viewClient: android.webkit.WebViewClient? = null
        private var webView: WebView? = null
        private var settings: AbsAgentWebSettings? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams): Builder {
            this.parent = parent
            this.layoutParams = layoutParams
            return this
        }

        /** No progress bar is drawn by this stand-in. */
        @Suppress("UNUSED_PARAMETER")
        fun useDefaultIndicator(color: Int, heightDp: Int): Builder = this

        fun setWebChromeClient(client: android.webkit.WebChromeClient): Builder {
            chromeClient = client
            return this
        }

        fun setWebViewClient(client: android.webkit.WebViewClient): Builder {
            viewClient = client
            return this
        }

        fun setWebView(webView: WebView): Builder {
            this.webView = webView
            return this
        }

        /** The stand-in adds no JavaScript interface, so there is nothing for a security check to guard. */
        @Suppress("UNUSED_PARAMETER")
        fun setSecurityType(type: SecurityType): Builder = this

        fun setAgentWebWebSettings(settings: AbsAgentWebSettings): Builder {
            this.settings = settings
            return this
        }

        @SuppressLint("SetJavaScriptEnabled")
        fun createAgentWeb(): AgentWeb {
            val view = webView ?: WebView(activity)
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            chromeClient?.let { view.webChromeClient = it }
            viewClient?.let { view.webViewClient = it }
            parent?.addView(view, layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            return AgentWeb(view).also { settings?.bindAgentWebSupport(it) }
        }
    }

    companion object {
        fun with(activity: Activity) = Builder(activity)
    }
}
