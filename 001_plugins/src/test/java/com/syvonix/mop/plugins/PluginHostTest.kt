/*
 * Robolectric tests that drive the plugin host the way an applet page would. Plugins from
 * FinPluginClient.pluginManager are registered with FinAppClient.extensionWebApiManager, and the
 * page calls them through FinWebView's JavaScript interface. Answers come back as script text,
 * which the tests read from the events list filled by subscribe() and clear before each call.
 * Other tests drive the FinAppletWebView directly, checking activity results, link routing, titles
 * and progress, back navigation, lifecycle forwarding and callJS.
 */
package com.syvonix.mop.plugins

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.client.FinPluginClient
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * JUnit makes a new instance for each test, so activity and events are fresh for every test.
 */
@RunWith(RobolectricTestRunner::class)
class PluginHostTest {
    private val activity = hostActivity()
    private val events = subscribe()

    /**
     * Registers every non-null plugin so the API names it declares resolve through registeredApis,
     * and returns the plugins in getPlugins order.
     */
    private fun registerPlugins() = FinPluginClient.pluginManager.getPlugins(activity).filterNotNull()
        .onEach { FinAppClient.extensionWebApiManager.registerApi(it) }

    @Test
    fun pluginManagerGivesThePluginsTheHostRegisters() {
        val plugins = registerPlugins()
        // The order is part of what is checked, because the lookups below index the plugins by
        // position.
        assertEquals(listOf(LocationPlugin::class, AudioRecordPlugin::class, RecordManagerPlugin::class), plugins.map { it::class })
        val apis = FinAppClient.extensionWebApiManager.registeredApis
        assertEquals(plugins[0], apis["getLocation"])
        assertEquals(plugins[1], apis["stopRecord"])
        assertEquals(plugins[2], apis["recorderManager"])
    }

    private fun webView(): Pair<FinAppletWebView, FinWebView> {
        // The view becomes the activity's content so findViewById can reach the FinWebView inside
        // it.
        val view = FinPluginClient.uiManager.createFinAppletWebView(activity)
        activity.setContentView(view)
        return view to view.findViewById<FinWebView>(R.id.finWebView)!!
    }

    /** Calls the bridge as the page's script does; returns the script the page gets back. */
    private fun pageCall(web: FinWebView, event: String, params: String): String {
        // Cleared first so that only this call's answer is searched.
        events.clear()
        (shadowOf(web).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsCore).webInvoke(event, params, "7")
        // "7" is the callback id and comes back as the first argument of webInvokeCallbackHandler.
        // single() throws unless exactly one entry holds that handler.
        return events.single { it.contains("webInvokeCallbackHandler") }
    }

    @Test
    fun pageCallReachesRegisteredApiAndAnswersErrMsg() {
        registerPlugins()
        FinAppClient.extensionWebApiManager.registerApi(object : BaseApi(activity) {
            override fun apis() = arrayOf("chooseNothing")
            // Answering with onCancel makes the page see errMsg "chooseNothing:cancel".
            override fun invoke(event: String, param: JSONObject, callback: ICallback) = callback.onCancel()
        })
        val (view, web) = webView()
        // Each outcome becomes a suffix on the API name: ok, fail (recorderManager rejects method
        // seek) and cancel. initPage is answered with the view's webViewId instead of an errMsg
        // object.
        assertTrue(pageCall(web, "stopRecord", "{}").endsWith("webInvokeCallbackHandler(7,{\"errMsg\":\"stopRecord:ok\"})"))
        assertTrue(pageCall(web, "recorderManager", "{\"method\":\"seek\"}").endsWith("(7,{\"errMsg\":\"recorderManager:fail\"})"))
        assertTrue(pageCall(web, "chooseNothing", "{}").endsWith("(7,{\"errMsg\":\"chooseNothing:cancel\"})"))
        assertTrue(pageCall(web, "initPage", "{}").endsWith("webInvokeCallbackHandler(7,${view.webViewId})"))
    }

    @Test
    fun activityResultsReachOnlyCallsStillWaiting() {
        var results = 0
        FinAppClient.extensionWebApiManager.registerApi(object : BaseApi(activity) {
            override fun apis() = arrayOf("pickThing")
            // invoke never answers, so the call stays waiting for an activity result.
            override fun invoke(event: String, param: JSONObject, callback: ICallback) {}
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
                results++
                callback.onSuccess(JSONObject().put("code", requestCode))
            }
        })
        val (view, web) = webView()
        events.clear()
        (shadowOf(web).getJavascriptInterface(FinWebView.JS_INTERFACE) as FinWebView.JsCore).webInvoke("pickThing", "{}", "7")
        // The first result goes to the waiting call and answers it. The second finds no call
        // waiting and does not reach onActivityResult, so results stays 1.
        view.onActivityResult(3, Activity.RESULT_OK, null)
        view.onActivityResult(4, Activity.RESULT_OK, null)
        assertEquals(1, results)
        // The requestCode added by the API and errMsg "pickThing:ok" arrive in one object.
        assertTrue(events.single().endsWith("webInvokeCallbackHandler(7,{\"code\":3,\"errMsg\":\"pickThing:ok\"})"))
    }

    @Test
    fun routerLinksOpenAsViewIntents() {
        val (_, web) = webView()
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, "finapplet://pages/index"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("finapplet://pages/index"), started.data)
        assertEquals(false, client.shouldOverrideUrlLoading(web, "https://example.com/"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun titlesAndProgressFollowThePage() {
        val (view, web) = webView()
        val titles = mutableListOf<String?>()
        view.setWebChromeClientCallback(object : FinAppletWebView.WebChromeClientCallback {
            override fun onReceivedTitle(title: String?) { titles.add(title) }
        })
        val chrome = shadowOf(web).webChromeClient
        // Only "Example" reaches the callback; the title that is the page URL is not passed on.
        chrome.onReceivedTitle(web, "https://example.com/")
        chrome.onReceivedTitle(web, "Example")
        assertEquals(listOf("Example"), titles)

        val bar = view.findViewById<ProgressBar>(R.id.progressBar)!!
        view.loadUrl("https://example.com/")
        // Progress below 100 shows the bar at that value, and 100 hides it.
        chrome.onProgressChanged(web as WebView, 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun backGoesToTheFirstPageOnlyWhenItIsANetworkPage() {
        val (view, web) = webView()
        val history = shadowOf(web)
        // With a local first page followed by one network page, back is refused. A third entry
        // allows exactly one goBack, after which back is refused again.
        history.pushEntryToHistory("file:///android_asset/index.html")
        history.pushEntryToHistory("https://example.com/a")
        assertEquals(false, view.webViewGoBack())
        history.pushEntryToHistory("https://example.com/b")
        assertEquals(true, view.webViewGoBack())
        assertEquals(1, history.goBackInvocations)
        assertEquals(false, view.webViewGoBack())
    }

    @Test
    fun lifecycleIntentsAndCallJsReachTheirTargets() {
        val calls = mutableListOf<String>()
        FinAppClient.extensionWebApiManager.registerApi(object : BaseApi(activity) {
            override fun apis() = arrayOf("watchLifecycle")
            override fun invoke(event: String, param: JSONObject, callback: ICallback) {}
            override fun onCreate() { calls += "create" }
            override fun onResume() { calls += "resume" }
            override fun onPause() { calls += "pause" }
            override fun onDestroy() { calls += "destroy" }
            override fun onNewIntent(intent: Intent?) { calls += "intent ${intent?.action}" }
        })
        val (view, _) = webView()
        // Each lifecycle call reaches the registered API in the order made, and onNewIntent passes
        // the intent on so its action "go" is seen.
        view.onCreate(); view.onResume(); view.onNewIntent(Intent("go")); view.onPause(); view.onDestroy()
        assertEquals(listOf("create", "resume", "intent go", "pause", "destroy"), calls)
        events.clear()
        // callJS yields one webSubscribeCallBackHandler script carrying the event name, the params
        // as given and the view's webViewId.
        view.callJS("onShow", "{\"a\":1}", null)
        assertTrue(events.single().endsWith("FinChatJSBridge.webSubscribeCallBackHandler('onShow',{\"a\":1},${view.webViewId})"))
    }
}
