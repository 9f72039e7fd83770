// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): one call from an applet page.
package com.syvonix.lib.applet.model

import org.json.JSONObject

class Event(val name: String?, params: String?, val callbackId: String?) {
    /** The call's parameters; empty when the page sent none or no JSON object. */
    val param: JSONObject = runCatching { JSONObject(params ?: "{}") }.getOrElse { JSONObject() }
}
