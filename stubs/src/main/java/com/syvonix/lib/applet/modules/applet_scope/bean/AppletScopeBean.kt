// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): one applet scope the host knows.
package com.syvonix.lib.applet.modules.applet_scope.bean

import android.content.Context

class AppletScopeBean(val scope: String) {
    companion object {
        /** The scopes the host knows; a plug-in asking for another one gets no bean. */
        @JvmField
        val scopes: MutableSet<String> = linkedSetOf(
            "scope.userInfo", "scope.userLocation", "scope.userLocationBackground", "scope.record",
            "scope.camera", "scope.writePhotosAlbum", "scope.bluetooth"
        )

        @JvmStatic
        fun getBean(context: Context, scope: String): AppletScopeBean? =
            if (scope in scopes) AppletScopeBean(scope) else null
    }
}
