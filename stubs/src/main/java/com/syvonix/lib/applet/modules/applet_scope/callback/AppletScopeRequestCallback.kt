// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the answer to an applet scope request.
package com.syvonix.lib.applet.modules.applet_scope.callback

interface AppletScopeRequestCallback {
    /** [allow] is true when the applet may use the scope. */
    fun allow(allow: Boolean)
}
