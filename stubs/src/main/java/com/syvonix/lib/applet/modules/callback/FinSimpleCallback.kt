// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): a FinCallback that ignores what it is not given.
package com.syvonix.lib.applet.modules.callback

import com.syvonix.lib.applet.interfaces.FinCallback

open class FinSimpleCallback<T> : FinCallback<T> {
    override fun onSuccess(result: T) {}

    override fun onError(code: Int, error: String?) {}
}
