// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): host events to plug-ins, plug-in events to the applet.
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.sdk.event.handler.ExtFinEventHandler
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object ExtFinEventHelper {
    const val SERVICE = "service"
    const val PAGE = "page"
    const val SCRIPT = "script"

    /** Whoever stands for the applet's side: gets (channel, event, params, target) and may answer. */
    fun interface Subscriber {
        fun onEvent(channel: String, event: String, params: String?, target: String?): String?
    }

    private val handlers = CopyOnWriteArrayList<ExtFinEventHandler>()

    @JvmField
    val subscribers = CopyOnWriteArrayList<Subscriber>()

    @JvmStatic
    fun registerEventHandler(handler: ExtFinEventHandler) {
        handlers.addIfAbsent(handler)
    }

    @JvmStatic
    fun unregisterEventHandler(handler: ExtFinEventHandler) {
        handlers.remove(handler)
    }

    /** Hands a host event to every registered plug-in handler; they answer through [eventHandler]. */
    @JvmStatic
    fun invokeEventHandlers(event: String, data: String?, callbackId: String?, eventHandler: FinEventHandler?) {
        handlers.forEach { it.invoke(event, data, callbackId, eventHandler) }
    }

    @JvmStatic
    fun notifyServiceSubscribeHandler(event: String, params: String?, viewId: Int, payload: Any?) {
        deliver(SERVICE, event, params, viewId.toString())
    }

    @JvmStatic
    fun notifyPageSubscribeHandler(event: String, params: String?, viewIds: String?, payload: Any?, extra: JSONObject?) {
        deliver(PAGE, event, params, viewIds)
    }

    /** Gives the event to every subscriber; returns the first answer. */
    @JvmStatic
    fun deliver(channel: String, event: String, params: String?, target: String?): String? =
        subscribers.map { it.onEvent(channel, event, params, target) }.firstOrNull { it != null }
}
