// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the host's log, written to android.util.Log.
package com.syvonix.lib.applet.client

import android.util.Log

object FinAppTrace {
    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(tag, msg ?: "null")
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) {
        Log.w(tag, msg ?: "null")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?) {
        Log.e(tag, msg ?: "null")
    }

    @JvmStatic
    fun e(tag: String?, msg: String?, t: Throwable?) {
        Log.e(tag, msg ?: "null", t)
    }
}
