// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the registry of extension APIs, name -> API.
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.interfaces.IApi
import java.util.concurrent.ConcurrentHashMap

class ExtensionWebApiManager {
    private val apis = ConcurrentHashMap<String, IApi>()

    /** Registers the API under each of its names; a later API claiming a name replaces the earlier one. */
    fun registerApi(api: IApi) {
        api.apis().forEach { apis[it] = api }
    }

    val registeredApis: Map<String, IApi>
        get() = apis
}
