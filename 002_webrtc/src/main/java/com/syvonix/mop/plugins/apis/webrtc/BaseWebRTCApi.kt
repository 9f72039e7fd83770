/*
 * Formats failure messages as "<method> fail", adding ", <detail>" only when the detail is not
 * blank.
 */
package com.syvonix.mop.plugins.apis.webrtc

abstract class BaseWebRTCApi : WebRTCApiHandler {

    override fun getFailInfo(method: String, detail: String?): String {
        return if (detail.isNullOrBlank()) {
            "$method fail"
        } else {
            "$method fail, $detail"
        }
    }

}
