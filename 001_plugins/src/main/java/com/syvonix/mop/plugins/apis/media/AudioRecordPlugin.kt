/*
 * Records audio for applets through the process-wide RecordManager singleton. startRecording
 * builds a RecordConfig that writes into the mini app's temp path. It refuses to start unless the
 * recorder is idle, then installs fresh listeners and starts writing to a timestamped file. Errors
 * and the finished file are reported through the callback passed to startRecording. stopRecording
 * only stops the singleton and answers its own callback at once, so the file path never arrives on
 * that callback.
 */
package com.syvonix.mop.plugins.apis.media

import android.content.Context
import android.media.MediaRecorder
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.common.util.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordManager
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class AudioRecordPlugin : BaseApi {

    companion object {
        private const val START_RECORD = "startRecord"
        private const val STOP_RECORD = "stopRecord"
    }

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
        when (event) {
            START_RECORD -> startRecording(param, callback)
            STOP_RECORD -> stopRecording(param, callback)
        }
    }

    /**
     * Records with RecordManagerPlugin's defaults (mp3, 8000 Hz, 16 bits, at most 60 s) and
     * answers {tempFilePath} once the recording has ended.
     */
    private fun startRecording(param: JSONObject, callback: ICallback) {
        // The context must be a FinAppHomeActivity, whose mAppConfig supplies the temp directory.
        val activity = context as FinAppHomeActivity
        val config = RecordConfig()
        config.setSampleRate(8 * 1000)
        config.setEncodingBits(16)
        config.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        config.setRecordDir(activity.mAppConfig.getMiniAppTempPath(activity))
        config.setFormat(RecordConfig.RecordFormat.MP3)
        // The limit is given in milliseconds as a Long, 60 * 1000 = 60000.
        config.setMaxDuration(60 * 1000L)

        val recordManager = RecordManager.getInstance()
        // A busy recorder keeps its recording and its listeners.
        if (recordManager.state != RecordManager.RecordState.IDLE) {
            callback.onFail(apiFail(START_RECORD, "recording already in progress"))
            return
        }
        // Listeners are set only after the idle check, so each new recording replaces the previous
        // start's listeners.
        recordManager.setRecordDataListener(null)
        recordManager.setRecordStateListener(object : RecordStateListener {
            // State changes are ignored; only errors and the final result reach the caller.
            override fun onStateChange(state: RecordManager.RecordState?) {
            }

            override fun onError(error: String?) {
                callback.onFail(apiFail(START_RECORD, error))
            }
        })
        recordManager.setRecordResultListener(object : RecordResultListener {
            override fun onResult(recordFile: File, recordTime: Long) {
                callback.onSuccess(JSONObject().put("tempFilePath", "finfile://" + recordFile.name))
            }
        })
        val dir = config.recordDir
        // If the directory cannot be created, filePath is null and start is still called with it.
        val filePath = if (FileUtils.createOrExistsDir(dir)) {
            // The name is the directory, "/tmp_record_", a second-resolution timestamp and the
            // format's extension.
            val now = FileUtils.getNowString(SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE))
            "%s/tmp_record_%s%s".format(Locale.getDefault(), dir, now, config.format.extension)
        } else {
            null
        }
        recordManager.start(filePath, config)
    }

    private fun stopRecording(param: JSONObject, callback: ICallback) {
        // This replies with an empty object without waiting for the file.
        RecordManager.getInstance().stop()
        callback.onSuccess(JSONObject())
    }
}
