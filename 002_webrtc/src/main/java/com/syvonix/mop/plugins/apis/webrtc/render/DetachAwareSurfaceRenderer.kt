package com.syvonix.mop.plugins.apis.webrtc.render

import android.content.Context
import org.webrtc.SurfaceViewRenderer

/**
 * Surface renderer that notifies its callback once when it is detached from the window.
 */
class DetachAwareSurfaceRenderer(context: Context) : SurfaceViewRenderer(context) {

    var callback: DetachListener? = null

    override fun onDetachedFromWindow() {
        callback?.onDetached(this)
        // Cleared after the call, so the listener fires once per assignment, before the base class
        // detaches.
        callback = null
        super.onDetachedFromWindow()
    }

    interface DetachListener {
        fun onDetached(renderer: DetachAwareSurfaceRenderer)
    }

}
