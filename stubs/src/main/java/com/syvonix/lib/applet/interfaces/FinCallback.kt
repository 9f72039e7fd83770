// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): an asynchronous result.
package com.syvonix.lib.applet.interfaces

interface FinCallback<T> {
    fun onSuccess(result: T)

    fun onError(code: Int, error: String?)
}
