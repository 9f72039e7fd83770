/*
 * Reports whether an installed app is enabled. A package that is not found gives false instead of
 * throwing.
 */
package com.syvonix.mop.plugins.maps.util

import android.content.pm.PackageManager

fun isAppEnabled(packageName: String, packageManager: PackageManager): Boolean {
    return try {
        val pInfo = packageManager.getApplicationInfo(packageName, 0)
        pInfo.enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
