// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the activity an applet runs in.
package com.syvonix.lib.applet.main

import android.support.v4.app.FragmentActivity
import android.webkit.ValueCallback
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper

open class FinAppHomeActivity : FragmentActivity() {

    @JvmField
    val mAppConfig = FinAppConfig("applet")

    /**
     * Sends an event to the applet's service layer: every subscriber of [ExtFinEventHelper] gets
     * it, and the first answer goes back through [callback].
     */
    fun serviceSubscribeCallbackHandler(event: String, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        val answer = ExtFinEventHelper.deliver(ExtFinEventHelper.SERVICE, event, params, viewId.toString())
        callback?.onReceiveValue(answer)
    }
}
