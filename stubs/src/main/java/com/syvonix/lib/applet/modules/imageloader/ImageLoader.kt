// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): loads an image from a URL or a file and decodes it.
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import java.util.concurrent.Executors

class ImageLoader private constructor() {

    /**
     * http(s) URLs are fetched on a worker thread, files (path or file:// URL) are decoded at
     * once; the callback gets the bitmap or a failure.
     */
    fun load(url: String?, callback: BitmapCallback) {
        if (url.isNullOrEmpty()) {
            callback.onLoadFailure()
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            worker.execute {
                deliver(runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull(), callback)
            }
        } else {
            deliver(BitmapFactory.decodeFile(url.removePrefix("file://")), callback)
        }
    }

    private fun deliver(bitmap: Bitmap?, callback: BitmapCallback) {
        if (bitmap != null) callback.onLoadSuccess(bitmap) else callback.onLoadFailure()
    }

    companion object {
        private val worker = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

        @JvmStatic
        fun get(context: Context): ImageLoader = ImageLoader()
    }
}
