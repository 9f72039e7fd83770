// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the user's per-applet scope choices, kept in SharedPreferences.
package com.syvonix.lib.applet.modules.applet_scope

import android.content.Context
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback

class AppletScopeManager(private val context: Context, private val appId: String) {

    private val prefs
        get() = context.getSharedPreferences("applet_scopes_$appId", Context.MODE_PRIVATE)

    /** Records the user's choice for a scope of this applet. */
    fun setScopeAllowed(scope: String, allowed: Boolean) {
        prefs.edit().putBoolean(scope, allowed).apply()
    }

    /** A scope is granted unless the user refused it for this applet. */
    fun requestScope(bean: AppletScopeBean, callback: AppletScopeRequestCallback) {
        callback.allow(prefs.getBoolean(bean.scope, true))
    }
}
