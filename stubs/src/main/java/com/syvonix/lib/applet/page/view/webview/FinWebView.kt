// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the host's WebView with the JS bridge.
// Scripts sent to the page go to ExtFinEventHelper's subscribers (channel "script"), who stand for the page.
package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper

open class FinWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface OnScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var onScrollListener: OnScrollListener? = null

    /** What the page's script reaches as window.FinChatJSCore: its calls to native APIs. */
    class JsCore(private val bridge: IBridge) {
        @JavascriptInterface
        fun webInvoke(event: String?, params: String?, callbackId: String?) = bridge.webInvoke(event, params, callbackId)
    }

    fun setJsHandler(bridge: IBridge) {
        addJavascriptInterface(JsCore(bridge), JS_INTERFACE)
    }

    fun setOnScrollListener(listener: OnScrollListener?) {
        onScrollListener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollListener?.onScrollChanged(l, t, oldl, oldt)
    }

    /** Runs a "javascript:" URL's script in the page. */
    fun loadJavaScript(js: String) {
        evaluateJavascript(js.removePrefix("javascript:"), null)
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, null)
        val answer = ExtFinEventHelper.deliver(ExtFinEventHelper.SCRIPT, "evaluateJavascript", script, hashCode().toString())
        resultCallback?.onReceiveValue(answer)
    }

    companion object {
        const val JS_INTERFACE = "FinChatJSCore"
    }
}
