/*
 * Detaches a view from its ViewGroup parent, if it has one.
 */
package com.syvonix.mop.plugins.apis.webrtc.state

import android.view.View
import android.view.ViewGroup

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
