/*
 * Robolectric tests of recording through RecordManagerPlugin's recorderManager call and through
 * AudioRecordPlugin's startRecord and stopRecord. Calls go directly to the plugins with an Answer
 * callback. Recorder events (onStart, onFrameRecorded, onStop and others) are read from the events
 * list filled by subscribe(). Each recorded file is checked against its onStop data: size, header
 * and bytes per millisecond.
 */
package com.syvonix.mop.plugins

import android.Manifest
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordPluginsTest {
    private val activity = hostActivity()
    private val events = subscribe()
    /**
     * One recorder per test. Its calls share state, so start, pause, resume and stop all act on
     * the same recording.
     */
    private val recorder = RecordManagerPlugin(activity)

    @Before
    fun microphone() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        toneMicrophone()
    }

    /**
     * Clears the static ShadowAudioRecord source so the next test does not inherit it.
     */
    @After
    fun release() = ShadowAudioRecord.clearSource()

    private fun call(method: String, data: String? = null) = Answer().also {
        // Sends {method, data} with applet id "app", the same id the scope checks below use. data
        // is left out when null.
        recorder.invoke("app", "recorderManager", JSONObject().put("method", method).apply { data?.let { put("data", JSONObject(it)) } }, it)
    }

    private fun stopEvent(): JSONObject? = events.firstOrNull { it.contains("\"onStop\"") }
        ?.let { JSONObject(it.substringAfter("onRecorderManager ")).getJSONObject("data") }

    private fun fileOf(stop: JSONObject) = File(activity.mAppConfig.getLocalFileAbsolutePath(activity, stop.getString("tempFilePath")))

    /** Records [ms] of tone in [format] and returns the onStop data. */
    private fun record(format: String, ms: Long): JSONObject {
        events.clear()
        // The sample rate is fixed at 16000 Hz so the byte counts in assertWav hold.
        assertEquals("ok", call("start", "{\"format\":\"$format\",\"sampleRate\":16000}").status)
        Thread.sleep(ms)
        assertEquals("ok", call("stop").status)
        // stop answers at once but onStop may arrive later, so the test idles until it shows up.
        assertTrue(idleUntil { stopEvent() != null })
        return stopEvent()!!
    }

    /** The file is the one onStop describes: 16000 Hz mono 16-bit PCM behind a WAV header. */
    private fun assertWav(stop: JSONObject) {
        val wav = fileOf(stop).readBytes()
        assertEquals(wav.size.toLong(), stop.getLong("fileSize"))
        // 16000 samples a second at 2 bytes each is 32 bytes per ms. With the 44-byte header, 300
        // ms gives 44 + 300 × 32 = 9644 bytes.
        assertEquals(44 + stop.getLong("duration") * 32, stop.getLong("fileSize"))
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals("data", String(wav, 36, 4))
        // The little-endian data size at offset 40 must cover every byte after the header.
        assertEquals(wav.size - 44, java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
    }

    @Test
    fun recorderManagerStartStopGivesWavThatGrowsWithDuration() {
        val short = record("wav", 300)
        assertTrue(events.any { it.contains("\"method\":\"onStart\"") })
        assertWav(short)
        val long = record("wav", 900)
        assertWav(long)
        assertTrue(long.getLong("duration") > short.getLong("duration"))
    }

    @Test
    fun aacAndPcmFormats() {
        val aac = fileOf(record("aac", 200)).readBytes()
        // The first two bytes, read big-endian, must equal 0xFFF1.
        assertEquals(0xFFF1, ((aac[0].toInt() and 0xFF) shl 8) or (aac[1].toInt() and 0xFF))
        val pcm = record("pcm", 200)
        // PCM has no header, so the file is exactly duration × 32 bytes.
        assertEquals(pcm.getLong("duration") * 32, fileOf(pcm).length())
        assertTrue(fileOf(pcm).name.endsWith(".pcm"))
    }

    @Test
    fun frameSizeSendsTheRecordingInFramesOfThatSize() {
        events.clear()
        // With frameSize 1, the test expects frames of 1024 bytes.
        call("start", "{\"format\":\"pcm\",\"sampleRate\":16000,\"frameSize\":1}")
        Thread.sleep(300)
        call("stop")
        assertTrue(idleUntil { stopEvent() != null })
        val frames = events.filter { it.contains("\"onFrameRecorded\"") }
            .map { JSONObject(it.substringAfter("onRecorderManager ")).getJSONObject("data") }
        // Every frame but the last has isLastFrame false and 1024 bytes. Joined in order, the
        // frames equal the file byte for byte.
        assertEquals(listOf(false), frames.dropLast(1).map { it.getBoolean("isLastFrame") }.distinct())
        assertTrue(frames.last().getBoolean("isLastFrame"))
        assertEquals(listOf(1024), frames.dropLast(1).map { it.getJSONArray("frameBuffer").length() }.distinct())
        val bytes = frames.flatMap { f -> f.getJSONArray("frameBuffer").let { a -> (0 until a.length()).map { a.getInt(it).toByte() } } }
        assertEquals(fileOf(stopEvent()!!).readBytes().toList(), bytes)
    }

    @Test
    fun durationCapStopsRecordingByItself() {
        events.clear()
        call("start", "{\"format\":\"wav\",\"duration\":250,\"sampleRate\":16000}")
        // No stop call is made: the 250 ms cap ends the recording, and onStop reports exactly 250.
        assertTrue(idleUntil { stopEvent() != null })
        assertEquals(250, stopEvent()!!.getLong("duration"))
    }

    @Test
    fun pausedTimeIsNotRecorded() {
        val begin = System.currentTimeMillis()
        call("start", "{\"format\":\"pcm\"}")
        Thread.sleep(400)
        call("pause")
        Thread.sleep(800)
        call("resume")
        Thread.sleep(400)
        call("stop")
        val elapsed = System.currentTimeMillis() - begin
        assertTrue(idleUntil { stopEvent() != null })
        val order = events.map { JSONObject(it.substringAfter("onRecorderManager ")).getString("method") }
        assertEquals(listOf("onStart", "onPause", "onResume", "onStop"), order)
        // The pause takes 800 ms of at least 1600 elapsed. For example, elapsed 1650 requires a
        // duration under 1250, which recording through the pause would exceed.
        assertTrue(stopEvent()!!.getLong("duration") < elapsed - 400)
    }

    @Test
    fun rejectedCallsFailWithoutRecording() {
        // start without data fails. Then each rejection is set up in turn: a denied scope, a
        // denied permission, disabled permission requests, and a scope missing from the scope
        // list.
        assertEquals("fail", call("start").status)
        AppletScopeManager(activity, "app").setScopeAllowed("scope.record", false)
        assertEquals("recorderManager:fail auth deny", call("start", "{}").errMsg)
        AppletScopeManager(activity, "app").setScopeAllowed("scope.record", true)
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("recorderManager:fail unauthorized, denied android.permission.RECORD_AUDIO", call("start", "{}").errMsg)
        activity.mAppConfig.isDisableRequestPermissions = true
        assertEquals("recorderManager:fail disable authorized", call("start", "{}").errMsg)
        // scopes is shared static state, so the finally block restores it for later tests.
        com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.scopes.remove("scope.record")
        try {
            assertEquals("recorderManager:fail invalid scope", call("start", "{}").errMsg)
        } finally {
            com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.scopes.add("scope.record")
        }
        // None of the rejected calls emitted a recorder event.
        assertTrue(events.isEmpty())
    }

    @Test
    fun startRecordOnABusyRecorderFailsOnceAndLeavesTheRecording() {
        call("start", "{\"format\":\"wav\",\"sampleRate\":16000}")
        val started = Answer()
        // startRecord fails while recorderManager is recording, and the running recording still
        // yields a valid WAV after stop.
        AudioRecordPlugin(activity).invoke("startRecord", JSONObject(), started)
        assertEquals("startRecord:fail recording already in progress", started.errMsg)
        call("stop")
        assertTrue(idleUntil { stopEvent() != null })
        assertWav(stopEvent()!!)
        // The stop does not answer the started callback a second time.
        assertEquals("fail", started.status)
    }

    @Test
    fun startRecordThenStopRecordAnswersTempFilePath() {
        val plugin = AudioRecordPlugin(activity)
        val started = Answer()
        plugin.invoke("startRecord", JSONObject(), started)
        Thread.sleep(500)
        val stopped = Answer()
        plugin.invoke("stopRecord", JSONObject(), stopped)
        assertEquals("ok", stopped.status)
        // started is answered only after stopRecord, and it carries the file of the finished
        // recording.
        assertTrue(idleUntil { started.status != null })
        val path = started.result!!.getString("tempFilePath")
        assertTrue(path, path.matches(Regex("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.mp3")))
        val mp3 = File(activity.mAppConfig.getLocalFileAbsolutePath(activity, path)).readBytes()
        // The top eleven bits of the first two bytes must all be set.
        assertEquals(0xFFE0, (((mp3[0].toInt() and 0xFF) shl 8) or (mp3[1].toInt() and 0xFF)) and 0xFFE0)
    }
}
