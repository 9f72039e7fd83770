// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the host's log, written to android.util.Log.
package com.syvonix.lib.applet.client

import android.util.Log

object FinAppTrace {
    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg ?: "null")
    }
}
