// Stand-in for JsBridge (not served here): the bridge WebView and the client that takes the bridge's own urls.
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

class BridgeWebView(context: Context) : WebView(context)

open class BridgeWebViewClient(val webView: BridgeWebView) : WebViewClient() {
    /** The page's bridge messages (yy:// urls) are consumed here; no handler is registered, so they go nowhere. */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = url?.startsWith("yy://") == true
}
