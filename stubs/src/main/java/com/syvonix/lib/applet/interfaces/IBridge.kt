// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the native end of the JS bridge.
package com.syvonix.lib.applet.interfaces

interface IBridge {
    fun invoke(event: String?, params: String?, callbackId: String?)

    fun invoke(event: String?, params: String?): String?

    fun publish(event: String?, params: String?, viewIds: String?)

    fun callback(callbackId: String?, result: String?)

    fun webInvoke(event: String?, params: String?, callbackId: String?)

    fun webPublish(event: String?, params: String?, viewIds: String?)

    fun webCallback(callbackId: String?, result: String?)
}
