// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the models of the applet's
// <webrtc-audio>/<webrtc-video> components, as the host parses and shows them.
package com.syvonix.lib.applet.model

import android.view.View

/** Attributes of a WebRTC audio component; a null field was not given. */
data class WebRTCAudioParams(
    var audioPlayerId: String? = null,
    var src: String? = null,
    var muted: Boolean? = null
)

/** Attributes of a WebRTC video component; a null field was not given. */
data class WebRTCVideoParams(
    var videoPlayerId: String? = null,
    var src: String? = null,
    var muted: Boolean? = null
)

/** An audio component the plug-in plays. */
class WebRTCAudio(val id: String, var params: WebRTCAudioParams) {
    override fun toString() = "WebRTCAudio(id=$id, params=$params)"
}

/** A video component; the host places [surfaceView] on the page. */
class WebRTCVideo(val id: String, var params: WebRTCVideoParams, val surfaceView: View) {
    override fun toString() = "WebRTCVideo(id=$id, params=$params, view=${surfaceView.javaClass.simpleName})"
}
