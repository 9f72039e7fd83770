/*
 * Wraps a FinWebView and a progress bar in a FrameLayout that a host screen embeds to show web
 * pages inside an applet. The init block inflates the layout, builds a FinAppletApisManager from
 * the context, and wires two inner clients into the web view: RouterWebViewClient decides how URLs
 * are handled, and AppletChromeClient drives progress, titles, file choosing and permission
 * prompts. Page scripts call in through an IBridge object, whose webInvoke and webCallback methods
 * send events to the APIs manager or answer through FinChatJSBridge. The host forwards lifecycle
 * and activity-result calls so the manager and file picker see them, and may register callbacks
 * that get first say on URL loading and titles.
 */
package com.syvonix.mop.plugins.modules.webview

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.annotation.Keep
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.mop.plugins.R

/**
 * The context must be an Activity, because initApisManager casts it, and construction with any
 * other context throws ClassCastException.
 */
@Keep
class FinAppletWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Both views come from the inflated layout and are set in init before initWebView uses them.
     */
    private lateinit var webView: FinWebView
    private lateinit var progressBar: ProgressBar

    /**
     * Receives bridge events from webInvoke and every lifecycle call the host forwards.
     */
    private lateinit var apisManager: FinAppletApisManager

    private lateinit var webViewClient: RouterWebViewClient
    private lateinit var webChromeClient: AppletChromeClient

    /**
     * Optional host hooks that stay null until set; every use goes through a safe call, so an
     * unset hook is skipped.
     */
    private var webviewClientCallback: WebviewClientCallback? = null
    private var webChromeClientCallback: WebChromeClientCallback? = null
    private var onWebViewScrollListener: OnWebViewScrollListener? = null
    /**
     * Stays null until initFilePicker runs, and until then onShowFileChooser reports the chooser
     * as not handled.
     */
    private var filePicker: FinHTMLWebViewFilePicker? = null

    /**
     * Prefix checked in openRouterUrl: a URL starting with this text goes to the system as an
     * ACTION_VIEW intent instead of loading in the web view.
     */
    private val routerUrlScheme: String
        get() {
        return "finapplet"
    }

    companion object {
        private const val TAG = "FinAppletWebView"
        private const val REQ_CODE_FILE_CHOOSER = 1
    }

    /**
     * Order matters here: the views must be found before initWebView installs clients on webView,
     * and the APIs manager must exist before any bridge event reaches webInvoke.
     */
    init {
        LayoutInflater.from(context).inflate(
                R.layout.fin_applet_web_view,
                this
        )

        // The non-null assertions make a layout that lacks either id fail here, at construction.
        progressBar = findViewById(R.id.progressBar)!!
        webView = findViewById(R.id.finWebView)!!
        initApisManager()
        initWebView()
    }

    private fun initApisManager() {
        apisManager = FinAppletApisManager(context as Activity)
    }

    private fun initWebView() {
        webViewClient = RouterWebViewClient()
        webChromeClient = AppletChromeClient()

        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient

        // Of these methods only webInvoke and webCallback act; the others just log.
        webView.setJsHandler(object : IBridge {
            override fun invoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
            }

            override fun invoke(event: String?, params: String?): String? {
                FinAppTrace.d(TAG, String.format("invoke, event=%s, params=%s", event, params))
                // The synchronous invoke always answers with an empty string.
                return ""
            }

            override fun publish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("publish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
            }

            override fun callback(callbackId: String?, result: String?) {
                FinAppTrace.d(TAG, String.format("callback, callbackId=%s, result=%s", callbackId, result))
            }

            override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("webInvoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
                // initPage is answered directly with this view's webViewId, so callbackId 7 and id
                // 12345 give FinChatJSBridge.webInvokeCallbackHandler(7,12345). Any other event
                // goes to the APIs manager, which is passed this bridge.
                if ("initPage" == event) {
                    loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, webViewId))
                } else {
                    apisManager.invoke(Event(event, params, callbackId), this)
                }
            }

            override fun webPublish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
            }

            override fun webCallback(callbackId: String?, result: String?) {
                // The result is inserted into the script unquoted, so it must already be valid
                // JavaScript, such as a JSON literal.
                loadJavaScript(String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result))
            }
        })
        // Forwards scroll offsets to the host listener and drops them while none is set.
        webView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                onWebViewScrollListener?.onScrollChanged(l, t, oldl, oldt)
            }
        })
    }

    private inner class AppletChromeClient : WebChromeClient() {

        /**
         * Injection runs on every progress step, before the URL check, so pages that are not http
         * or https also get the environment flag.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            injectJsIntoWindow()

            val url = view.url
            Log.d(TAG, "onProgressChanged webView url : $url")
            // Pages that are not http or https leave the bar as it is.
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }
            progressBar.progress = newProgress
            // Progress from 1 to 99 shows the bar, while 0 or 100 hides it: a load at 45 shows it
            // and the final 100 hides it.
            if (1 > newProgress || 99 < newProgress) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)

            Log.d(TAG, "onReceivedTitle title : $title")

            // A title that is only a URL is not reported
            if (URLUtil.isValidUrl(title) || URLUtil.isAboutUrl(title)) {
                return
            }

            webChromeClientCallback?.onReceivedTitle(title)
        }

        override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
        ): Boolean {
            // Returning false when no picker exists tells WebView the request was not handled.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Access is granted only when the user presses OK; Cancel or dismissing the dialog
            // denies it, so a shown request is always answered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val resources = request.resources
                AlertDialog.Builder(context)
                        .setMessage("${request.origin} requests access to: ${resources.joinToString(", ")}")
                        .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(resources) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                        .setOnCancelListener { request.deny() }
                        .show()
            }
        }

    }

    private inner class RouterWebViewClient : WebViewClient() {

        /**
         * Returns true when the URL was dispatched, and both overrides then stop the web view from
         * loading it. startActivity throws ActivityNotFoundException if no app handles the scheme.
         */
        private fun openRouterUrl(url: String?): Boolean {
            if (url != null && url.startsWith(routerUrlScheme)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }

        /**
         * Decision order: the host callback first, then the router scheme, then the default
         * WebViewClient behavior.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val callbackResult = webviewClientCallback?.shouldOverrideUrlLoading(view, url)
            if (callbackResult == true) {
                return true
            }
            return if (openRouterUrl(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val callbackResult = webviewClientCallback?.shouldOverrideUrlLoading(view, request)
            if (callbackResult == true) {
                return true
            }
            // The version check repeats the annotation's condition because request.url exists only
            // from Lollipop on.
            val url =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) request?.url?.toString() else null
            return if (openRouterUrl(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        /**
         * The host hook runs before the superclass call, and injection runs again so the flag
         * exists as soon as the new page starts.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            webviewClientCallback?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)

            injectJsIntoWindow()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            webviewClientCallback?.onPageFinished(view, url)
            super.onPageFinished(view, url)

            injectJsIntoWindow()
        }

    }

    private fun loadJavaScript(js: String) {
        webView.loadJavaScript(js)
    }

    /**
     * Defines window.__fcjs_environment, and adds a stub FinchatJSBridge with an empty
     * subscribeHandle only when none exists. Repeating this on every progress and page event
     * therefore keeps any bridge the page set itself. The script's result is ignored.
     */
    private fun injectJsIntoWindow() {
        val jsContent =
                "window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}"
        val javascript = String.format(jsContent)
        webView.evaluateJavascript(javascript) { }
    }

    /**
     * Reads the back-forward list instead of trusting canGoBack alone, so the first history entry
     * can be skipped when it is not a network page.
     */
    private fun canWebViewGoBack(): Boolean {
        val webBackForwardList = webView.copyBackForwardList()
        val currentIndex = webBackForwardList.currentIndex
        return when {
            currentIndex == 0 -> {
                false
            }
            // The first entry is only a target when it is a network page
            currentIndex == 1 -> {
                // A null entry at index 0 means there is no back target.
                val webHistoryItem = webBackForwardList.getItemAtIndex(currentIndex - 1)
                        ?: return false
                // With history [file page, https page] at index 1 this gives false, so
                // webViewGoBack returns false and the host handles back. With [https page, https
                // page] it follows canGoBack.
                webView.canGoBack() && URLUtil.isNetworkUrl(webHistoryItem.url)
            }
            else -> webView.canGoBack()
        }
    }

    /**
     * Identifies this view to page scripts. It is the hash code of the inner web view, so it stays
     * the same for this instance but is not guaranteed unique.
     */
    val webViewId: Int
        get() = webView.hashCode()

    /**
     * Must run before a page opens a file chooser, or chooser requests are refused.
     */
    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)

    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener
    }

    /**
     * Host lifecycle calls pass unchanged to the APIs manager; the view keeps no lifecycle state
     * of its own.
     */
    fun onCreate() {
        apisManager.dispatchCreate()

    }

    fun onResume() {
        apisManager.dispatchResume()
    }

    fun onPause() {
        apisManager.dispatchPause()
    }

    fun onDestroy() {
        apisManager.dispatchDestroy()
    }

    fun onNewIntent(intent: Intent?) {
        apisManager.dispatchNewIntent(intent)
    }

    /**
     * Every result goes to the APIs manager, and also to the file picker once one exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apisManager.dispatchActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    fun setWebChromeClientCallback(webChromeClientCallback: WebChromeClientCallback?) {
        this.webChromeClientCallback = webChromeClientCallback
    }

    fun setWebviewClientCallback(webviewClientCallback: WebviewClientCallback) {
        this.webviewClientCallback = webviewClientCallback
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun reload() {
        webView.reload()
    }

    fun callJS(event: String?, params: String?, callback: ValueCallback<String>?) {
        FinAppTrace.d(TAG, String.format("callJS('%s',%s)", event, params))
        // The event is single-quoted in the script but params is inserted raw, so params must be a
        // JavaScript expression. Event tap with params {"x":1} yields
        // FinChatJSBridge.webSubscribeCallBackHandler('tap',{"x":1},webViewId).
        val js = String.format("javascript:FinChatJSBridge.webSubscribeCallBackHandler('%s',%s,%s)", event, params, webViewId)
        webView.evaluateJavascript(js, CallJsCallback(callback))
    }

    /**
     * Logs the script's result, then passes it on; a null callback simply drops it.
     */
    private class CallJsCallback<T>(private val callback: ValueCallback<T>?) : ValueCallback<T> {
        override fun onReceiveValue(value: T) {
            Log.d(TAG, "callJS : $value")
            callback?.onReceiveValue(value)
        }
    }

    /**
     * Returns true only when it actually navigated back; otherwise the caller handles back itself.
     */
    fun webViewGoBack(): Boolean {
        return if (canWebViewGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }

    }

    /**
     * Host hook for page titles, which receives only titles that are neither valid URLs nor about:
     * URLs.
     */
    @Keep
    interface WebChromeClientCallback {

        fun onReceivedTitle(title: String?)

    }

    /**
     * A shouldOverrideUrlLoading that returns true stops all further handling, including the
     * router scheme check, while false lets that check run.
     */
    @Keep
    interface WebviewClientCallback {

        fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean

        fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean

        fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?)

        fun onPageFinished(webView: WebView?, url: String?)

    }

    @Keep
    interface OnWebViewScrollListener {
        /**
         * Receives the offsets FinWebView reports: the new left and top, then the previous left
         * and top.
         */
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
