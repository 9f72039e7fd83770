// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the running applet's settings and its file places.
package com.syvonix.lib.applet.main

import android.content.Context
import java.io.File

class FinAppConfig(val appId: String) {

    /** When true the applet may not ask the user for runtime permissions. */
    var isDisableRequestPermissions = false

    /** The applet's own files ("finfile://" paths point here). */
    fun getMiniAppTempPath(context: Context): String =
        File(context.cacheDir, "finapplet/$appId/temp").absolutePath

    /** The applet's package files (relative paths point here). */
    private fun getMiniAppSourcePath(context: Context): String =
        File(context.filesDir, "finapplet/$appId/source").absolutePath

    /**
     * Resolves an applet path ("finfile://name", "file://..." or a package-relative path) to an
     * absolute path; empty when no such file exists.
     */
    fun getLocalFileAbsolutePath(context: Context?, path: String?): String {
        if (context == null || path.isNullOrEmpty()) return ""
        val file = when {
            path.startsWith("finfile://") -> File(getMiniAppTempPath(context), path.removePrefix("finfile://"))
            path.startsWith("file://") -> File(path.removePrefix("file://"))
            path.startsWith("/") && File(path).exists() -> File(path)
            else -> File(getMiniAppSourcePath(context), path.trimStart('/'))
        }
        return if (file.isFile) file.absolutePath else ""
    }
}
