// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the permission helpers, in each call form the plug-ins use.
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

fun askForPermissions(activity: Activity, permissions: Array<out String>): PermissionRequester =
    PermissionRequester(activity, permissions)

@JvmName("askForPermissionsOf")
fun Activity.askForPermissions(vararg permissions: String): PermissionRequester =
    PermissionRequester(this, permissions)

fun Context.isPermissionGranted(vararg permissions: String): Boolean =
    permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
