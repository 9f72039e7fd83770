// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the answer of an image load.
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

interface BitmapCallback {
    fun onLoadSuccess(bitmap: Bitmap)

    fun onLoadFailure()
}
