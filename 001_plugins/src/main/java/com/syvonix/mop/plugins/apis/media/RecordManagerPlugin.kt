/*
 * Bridges an applet's "recorderManager" calls to the shared RecordManager recorder and reports its
 * progress back as events. A start request first needs the "scope.record" applet scope, then the
 * RECORD_AUDIO permission, and only then builds a RecordConfig, registers listeners and starts
 * recording. Pause, resume and stop act directly on the recorder instance. Every lifecycle change,
 * frame and error is sent through emitEvent as an "onRecorderManager" message whose "method" field
 * names the event.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.util.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordManager
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordDataListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class RecordManagerPlugin(activity: Activity) : AppletApi(activity) {

    companion object {
        private const val TAG = "RecordManagerPlugin"
        private const val ON_RECORDER_MANAGER = "onRecorderManager"
        private const val ON_START = "onStart"
        private const val ON_PAUSE = "onPause"
        private const val ON_STOP = "onStop"
        private const val ON_FRAME_RECORDED = "onFrameRecorded"
        private const val ON_RESUME = "onResume"
        private const val ON_ERROR = "onError"
    }

    constructor(context: Context) : this(context as Activity)

    /**
     * The cast runs at construction, so building this plugin on any other context type throws
     * ClassCastException.
     */
    private val hostActivity: FinAppHomeActivity = context as FinAppHomeActivity

    override fun apis(): Array<String> = arrayOf("recorderManager")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // Dispatches on the "method" field, and any unknown or missing method fails the call; only
        // "start" reads the nested "data" object.
        when (param.optString("method")) {
            "start" -> start(appId, event, param.optJSONObject("data"), callback)
            "pause" -> pause(callback)
            "stop" -> stop(callback)
            "resume" -> resume(callback)
            else -> {
                callback.onFail()
            }
        }
    }

    private fun start(appId: String, event: String, param: JSONObject?, callback: ICallback) {
        // A null scope bean means the scope is not defined, so the call ends with invalidScope and
        // requestScope is never reached.
        val scopeManager = AppletScopeManager(context, appId)
        val record = AppletScopeBean.getBean(context, "scope.record")
        if (record == null) {
            invalidScope(callback, event)
        } else
            scopeManager.requestScope(record, ScopeRequestCallback(appId, param, callback))
    }

    /**
     * Carries the start arguments across the asynchronous scope request so recording can begin
     * once the answer arrives.
     */
    inner class ScopeRequestCallback(
        private val appId: String,
        private val params: JSONObject?,
        private val callback: ICallback
    ) : AppletScopeRequestCallback {

        /**
         * A refused scope answers auth deny, and nothing records.
         */
        override fun allow(allow: Boolean) {
            if (allow) {
                startRecord(appId, params, callback)
            } else {
                authDeny(callback, "recorderManager")
            }
        }
    }

    private fun startRecord(appId: String, params: JSONObject?, callback: ICallback) {
        // A start request without a "data" object fails outright; every field inside it has a
        // default.
        if (params != null) {
            val duration = params.optInt("duration", 60 * 1000)
            val sampleRate = params.optInt("sampleRate", 8 * 1000)
            val numberOfChannels = params.optInt("numberOfChannels", 2)
            val encodeBitRate = params.optInt("encodeBitRate", 48 * 1000)
            val format = params.optString("format", "mp3")
            val frameSize = params.optInt("frameSize", 0)
            val audioSource = params.optString("audioSource", "auto")

            // Runs only after RECORD_AUDIO is granted, so the config, listeners and output file
            // are built at that point.
            val startRecordTask: () -> Unit = {
                val config = RecordConfig()
                config.setSampleRate(sampleRate)
                config.setEncodingBits(16)

                val sourceType = when (audioSource) {
                    "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                    "mic" -> MediaRecorder.AudioSource.MIC
                    "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                    "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                    else -> MediaRecorder.AudioSource.DEFAULT
                }

                config.setAudioSource(sourceType)

                config.setRecordDir(hostActivity.mAppConfig.getMiniAppTempPath(hostActivity))

                val outputFormat = when (format) {
                    "PCM" -> RecordConfig.RecordFormat.PCM
                    "aac" -> RecordConfig.RecordFormat.AAC
                    "mp3" -> RecordConfig.RecordFormat.MP3
                    "pcm" -> RecordConfig.RecordFormat.PCM
                    "wav" -> RecordConfig.RecordFormat.WAV
                    else -> RecordConfig.RecordFormat.MP3
                }
                config.setFormat(outputFormat)
                config.setMaxDuration(Math.min(duration, 600 * 1000).toLong())

                //frameSize 单位由原来的KB转成B
                val frameBuffer: MutableList<Byte> = ArrayList()
                val buffSize = frameSize * 1024
                val emitFrames: (ByteArray, Boolean) -> Unit = { bytes, isLast ->
                    frameBuffer.addAll(bytes.toTypedArray())
                    while (frameBuffer.size >= buffSize) {
                        // The slice is copied before the range is cleared, because the subList
                        // view would otherwise lose its contents.
                        val sub = ArrayList(frameBuffer.subList(0, buffSize))
                        frameBuffer.subList(0, buffSize).clear()
                        val data = JsonObject()
                        val arr = JsonArray()
                        // Each byte is sent as a JSON number, so frame values lie between -128 and
                        // 127.
                        sub.forEach { arr.add(JsonPrimitive(it)) }
                        data.add("frameBuffer", arr)
                        data.addProperty("isLastFrame", false)
                        emitEvent(ON_FRAME_RECORDED, data)
                    }
                    if (isLast) {
                        // The final frame holds whatever remains, which may be fewer than buffSize
                        // bytes or none at all, and it is the only frame flagged isLastFrame.
                        val data = JsonObject()
                        val arr = JsonArray()
                        frameBuffer.forEach { arr.add(JsonPrimitive(it)) }
                        data.add("frameBuffer", arr)
                        data.addProperty("isLastFrame", true)
                        emitEvent(ON_FRAME_RECORDED, data)
                    }
                }

                // With a frameSize, the recorded bytes go to the applet in frames of that size.
                RecordManager.getInstance().setRecordDataListener(
                    if (frameSize > 0) RecordDataListener { emitFrames(it, false) } else RecordDataLogger
                )

                RecordManager.getInstance().setRecordStateListener(object : RecordStateListener {
                    override fun onStateChange(status: RecordManager.RecordState?) {
                    }

                    // Recorder errors reach the applet only as an onError event carrying the
                    // message.
                    override fun onError(errorMsg: String?) {
                        val data = JsonObject()
                        data.addProperty("errMsg", errorMsg)
                        emitEvent(ON_ERROR, data)
                    }
                })

                RecordManager.getInstance().setRecordResultListener(object : RecordResultListener {
                    override fun onResult(recordFile: File, recordTime: Long) {
                        // The leftover bytes are flushed before onStop, so the applet sees the
                        // last frame before the stop event.
                        if (frameSize > 0) emitFrames(ByteArray(0), true)
                        val filePath = "finfile://" + recordFile.absolutePath.substringAfterLast("/")
                        val data = JsonObject()
                        data.addProperty("tempFilePath", filePath)
                        data.addProperty("duration", recordTime)
                        data.addProperty("fileSize", recordFile.length())
                        emitEvent(ON_STOP, data)
                    }
                })

                val recordFile = buildRecordFilePath(config.recordDir, config.format)
                RecordManager.getInstance().start(recordFile, config)
                callback.onSuccess(JSONObject())
                emitEvent(ON_START, JsonObject())
            }

            // The three outcomes map to starting the task, an unauthorized answer listing the
            // denied permissions, or a disabled-authorization answer when the applet itself
            // forbids the permission.
            askForPermissions(hostActivity, arrayOf(Manifest.permission.RECORD_AUDIO))
                .onGranted(startRecordTask)
                .onDenied(UnauthorizedHandler(callback))
                .onDisallowByApplet(DisallowedHandler(callback))
                .go()
        } else {
            // Reached only when the request's "data" object is missing.
            callback.onFail()
        }
    }

    /**
     * Used when frameSize is zero or negative: the data is only logged by size and no frames are
     * sent.
     */
    private object RecordDataLogger : RecordDataListener {
        override fun onData(data: ByteArray) {
            Log.d(TAG, "onRecordData:${data.size}")
        }
    }

    /**
     * Returns null if the directory can neither be found nor created; otherwise it returns dir,
     * "/", tmp_record_ with a timestamp, and the format's extension.
     */
    private fun buildRecordFilePath(dir: String, format: RecordConfig.RecordFormat): String? {
        val dirCreated = FileUtils.createOrExistsDir(dir)
        if (!dirCreated) {
            Log.w(TAG, "文件夹创建失败：${dir}")
            return null
        }
        val filename = "tmp_record_%s".format(
            Locale.getDefault(),
            FileUtils.getNowString(
                SimpleDateFormat(
                    "yyyyMMdd_HH_mm_ss",
                    Locale.SIMPLIFIED_CHINESE
                )
            )
        )
        return "%s/%s%s".format(Locale.getDefault(), dir, filename, format.extension)
    }

    /**
     * Success is reported at once, while onStop is emitted later by the result listener once the
     * recorder hands over the file.
     */
    private fun stop(callback: ICallback) {
        RecordManager.getInstance().stop()
        callback.onSuccess(JSONObject())
    }

    /**
     * The onPause event is sent right after the call, without waiting for any recorder state
     * change.
     */
    private fun pause(callback: ICallback) {
        RecordManager.getInstance().pause()
        callback.onSuccess(JSONObject())
        emitEvent(ON_PAUSE, JsonObject())
    }

    private fun resume(callback: ICallback) {
        RecordManager.getInstance().resume()
        callback.onSuccess(JSONObject())
        emitEvent(ON_RESUME, JsonObject())
    }

    /**
     * Wraps each event as {"method": ..., "data": ...} and sends it under the "onRecorderManager"
     * subscription name.
     */
    private fun emitEvent(method: String, data: JsonObject) {
        val param = JsonObject()
        param.addProperty("method", method)
        param.add("data", data)
        hostActivity.serviceSubscribeCallbackHandler(
            ON_RECORDER_MANAGER,
            param.toString(),
            0,
            null
        )
    }

    /**
     * Acts as the permission-denied callback; as a function type it receives the names of the
     * permissions that were refused.
     */
    class UnauthorizedHandler(private val callback: ICallback) : (Array<String>) -> Unit {
        override fun invoke(deniedPermissions: Array<String>) {
            notifyUnauthorized(deniedPermissions)
        }

        fun notifyUnauthorized(deniedPermissions: Array<String>) {
            unauthorized(callback, "recorderManager", deniedPermissions)
        }
    }

    /**
     * Called when the applet is not allowed to request the permission, and answers with
     * disableAuthorized for "recorderManager".
     */
    class DisallowedHandler(private val callback: ICallback) : () -> Unit {
        override fun invoke() {
            disableAuthorized(callback, "recorderManager")
        }
    }
}
