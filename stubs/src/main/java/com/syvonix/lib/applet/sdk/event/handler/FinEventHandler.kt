// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the host's answer channel for one event.
package com.syvonix.lib.applet.sdk.event.handler

fun interface FinEventHandler {
    fun invoke(event: String, callbackId: String?, result: Any?)
}
