// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): a plug-in's handler of host events.
package com.syvonix.lib.applet.sdk.event.handler

abstract class ExtFinEventHandler {
    abstract fun invoke(event: String, data: String?, callbackId: String?, eventHandler: FinEventHandler?)
}
