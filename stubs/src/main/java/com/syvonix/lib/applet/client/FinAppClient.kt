// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the host client's shared managers.
package com.syvonix.lib.applet.client

object FinAppClient {
    val extensionWebApiManager = ExtensionWebApiManager()
}
