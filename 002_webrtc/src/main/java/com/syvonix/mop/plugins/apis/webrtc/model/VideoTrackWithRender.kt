/*
 * Holds a WebRTC video track and a SurfaceViewRenderer together as one value.
 */
package com.syvonix.mop.plugins.apis.webrtc.model

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

data class VideoTrackWithRender(
        val videoTrack: VideoTrack,
        val renderer: SurfaceViewRenderer
)
