package com.syvonix.mop.plugins.apis.media

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AudioRecordPlugin : BaseApi {

    companion object {
        private const val START_RECORD = "startRecord"
        private const val STOP_RECORD = "stopRecord"
    }

    /**
     * This passes a null context and is reachable only inside this class.
     */
    private constructor() : super(null)
    constructor(context: Context) : super(context)

    /** api names that it support
     * @return array of api
     */
    override fun apis(): Array<String> {
        return arrayOf(START_RECORD, STOP_RECORD)
    }

    /**
     * @param event 事件名
     * @param param 参数
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events other than START_RECORD and STOP_RECORD are ignored, and the callback is never
        // called.
        when (event) {
            START_RECORD -> startRecording(param, callback)
            STOP_RECORD -> stopRecording(param, callback)
        }
    }

    private fun startRecording(param: JSONObject, callback: ICallback) {

    }

    private fun stopRecording(param: JSONObject, callback: ICallback) {

    }
}
