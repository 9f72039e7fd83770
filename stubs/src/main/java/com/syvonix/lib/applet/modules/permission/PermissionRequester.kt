// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the runtime permission request builder.
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.pm.PackageManager
import com.syvonix.lib.applet.main.FinAppHomeActivity

class PermissionRequester(private val activity: Activity, private val permissions: Array<out String>) {
    private var granted: () -> Unit = {}
    private var denied: (Array<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    fun onGranted(action: () -> Unit) = apply { granted = action }

    fun onDenied(action: (Array<String>) -> Unit) = apply { denied = action }

    fun onDisallowByApplet(action: () -> Unit) = apply { disallowed = action }

    /**
     * Answers from the activity's real permission state: granted when all are held; otherwise
     * disallowed when the applet may not ask at run time, else denied with the missing ones.
     */
    fun go() {
        val missing = permissions.filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        when {
            missing.isEmpty() -> granted()
            (activity as? FinAppHomeActivity)?.mAppConfig?.isDisableRequestPermissions == true -> disallowed()
            else -> denied(missing)
        }
    }
}
