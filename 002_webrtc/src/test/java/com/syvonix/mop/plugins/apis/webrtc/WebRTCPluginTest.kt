/*
 * Robolectric tests that drive WebRTCPlugin through invoke, sending {method, params} requests to
 * its four APIs. Answers land in Answer. Connection events posted as
 * custom_event_onRTCPeerConnection are collected in events by a subscriber added in setUp. The
 * helpers offer and negotiate pair two connections in one plugin, and their ids key the events.
 * Component tests instead hand insert, update and remove events to ExtFinEventHelper's handlers,
 * then check the returned objects and the audio track's enabled state.
 */
package com.syvonix.mop.plugins.apis.webrtc

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.WebRTCAudio
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.apis.webrtc.peer.WebRTCClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WebRTCPluginTest {

    /** One API call's answer: success data, failure errMsg, or a bare onFail (errMsg null). */
    private class Answer : ICallback {
        /**
         * called is set by onSuccess and by both onFail forms. onCancel leaves it false, so the
         * check in call would fail for a cancel.
         */
        var called = false
        var success: JSONObject? = null
        var failed = false
        var errMsg: String? = null

        override fun onSuccess(result: JSONObject?) { called = true; success = result }
        override fun onFail() { called = true; failed = true }
        /**
         * Goes through onFail(), so failed is set either way. errMsg is null only when result is
         * null, because optString gives "" for a missing key.
         */
        override fun onFail(result: JSONObject?) { onFail(); errMsg = result?.optString("errMsg") }
        override fun onCancel() {}
        override fun startActivity(intent: Intent?) {}
        override fun startActivityForResult(intent: Intent?, requestCode: Int) {}
    }

    private lateinit var activity: FinAppHomeActivity
    private lateinit var plugin: WebRTCPlugin
    private val events = mutableListOf<JSONObject>()
    private val senders = mutableListOf<String>()
    /**
     * Keeps only peer-connection events and returns null for every event.
     */
    private val subscriber = ExtFinEventHelper.Subscriber { _, event, params, _ ->
        if (event == "custom_event_onRTCPeerConnection") events += JSONObject(params!!)
        null
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(FinAppHomeActivity::class.java).setup().get()
        plugin = WebRTCPlugin(activity)
        // onCreate runs before any call, and onDestroy runs after each test.
        plugin.onCreate()
        // subscribers is a shared list, so tearDown removes this subscriber again.
        ExtFinEventHelper.subscribers += subscriber
    }

    @After
    fun tearDown() {
        plugin.onDestroy()
        ExtFinEventHelper.subscribers -= subscriber
    }

    private fun grant() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    private fun call(api: String, method: String, params: Any? = null): Answer {
        val answer = Answer()
        // JSONObject.put with a null value removes the key. A call without params therefore sends
        // no params at all, which the params-is-null tests rely on.
        plugin.invoke(api, JSONObject().put("method", method).put("params", params), answer)
        // Runs the tasks posted to the main looper, so an answer given there is in before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("$api.$method answered", answer.called)
        return answer
    }

    private fun data(answer: Answer): JSONObject {
        assertNull(answer.errMsg, answer.errMsg)
        return answer.success!!.getJSONObject("data")
    }

    private fun json(text: String) = JSONObject(text)

    /** Hands a host event to the registered handlers and returns their answer. */
    private fun event(name: String, data: String): Any? {
        // "no answer" tells apart the case where no handler answered from a handler that answered
        // null.
        var result: Any? = "no answer"
        ExtFinEventHelper.invokeEventHandlers(name, data, "cb1", FinEventHandler { event, callbackId, r ->
            assertEquals(name, event)
            assertEquals("cb1", callbackId)
            result = r
        })
        return result
    }

    /**
     * The data of every event of this type sent for connection id, in arrival order.
     */
    private fun sent(id: String, type: String) =
        events.filter { it.getString("id") == id && it.getString("type") == type }.map { it.optJSONObject("data") }

    private fun getUserMedia(): String {
        grant()
        // Asks for audio and video, which needs both permissions granted first.
        return data(call(MEDIA_DEVICES, "getUserMedia", json("{audio:true,video:true}"))).getString("streamId")
    }

    private fun tracksOf(streamId: String): JSONArray =
        data(call(MEDIA_STREAM, "getTracks", JSONObject().put("streamId", streamId))).getJSONArray("tracks")

    /** Two connections through the plug-in: a offers the local stream, b takes the offer. */
    private fun offer(): Triple<String, String, String> {
        val streamId = getUserMedia()
        val ice = json("{iceServers:[{urls:'stun:stun.example.org'}]}")
        val a = data(call(RTC, "createRTCPeerConnection", ice)).getString("id")
        val b = data(call(RTC, "createRTCPeerConnection", ice)).getString("id")
        val tracks = tracksOf(streamId)
        for (i in 0 until tracks.length()) {
            // Each sender id is kept so rtcPeerConnection can remove the senders by id later.
            val sender = data(call(RTC, "addTrack", JSONObject().put("id", a).put("track", tracks.getJSONObject(i))))
            senders += sender.getString("senderId")
        }
        val offer = data(call(RTC, "createOffer", JSONObject().put("id", a)))
        assertEquals("offer", offer.getString("type"))
        assertNull(call(RTC, "setLocalDescription", JSONObject().put("id", a).put("desc", offer)).errMsg)
        // b takes the offer without answering, which is enough for b to report track events.
        assertNull(call(RTC, "setRemoteDescription", JSONObject().put("id", b).put("desc", offer)).errMsg)
        return Triple(a, b, streamId)
    }

    /** As offer, then b answers and ICE is exchanged. */
    private fun negotiate(): Triple<String, String, String> {
        val (a, b, streamId) = offer()
        val answer = data(call(RTC, "createAnswer", JSONObject().put("id", b)))
        assertEquals("answer", answer.getString("type"))
        assertNull(call(RTC, "setLocalDescription", JSONObject().put("id", b).put("desc", answer)).errMsg)
        assertNull(call(RTC, "setRemoteDescription", JSONObject().put("id", a).put("desc", answer)).errMsg)
        // The candidates gathered by each side are fed to the other side.
        for ((from, to) in listOf(a to b, b to a)) {
            val candidates = sent(from, "icecandidate")
            assertTrue(candidates.isNotEmpty())
            candidates.forEach {
                assertNull(call(RTC, "addIceCandidate", JSONObject().put("id", to).put("candidate", it.getJSONObject("candidate"))).errMsg)
            }
        }
        return Triple(a, b, streamId)
    }

    @Test
    fun mediaDevices() {
        val constraints = data(call(MEDIA_DEVICES, "getSupportedConstraints"))
        assertTrue(constraints.getBoolean("audio") && constraints.getBoolean("video"))
        val devices = data(call(MEDIA_DEVICES, "enumerateDevices")).getJSONArray("devices")
        assertEquals(Camera2Enumerator(activity).deviceNames.toList(),
            (0 until devices.length()).map { devices.getJSONObject(it).getString("deviceId") })
        val streamId = getUserMedia()
        val kinds = tracksOf(streamId).let { t -> (0 until t.length()).map { t.getJSONObject(it).getString("kind") } }
        assertEquals(listOf("audio", "video"), kinds)
    }

    @Test
    fun rtcPeerConnection() {
        val locale = Locale.getDefault()
        // With Turkish casing, lowercasing "I" by the default locale gives a dotless ı. The state
        // strings must still read "connecting" and "gathering".
        Locale.setDefault(Locale("tr", "TR"))
        // The locale is restored even if negotiation fails.
        val (a, b, streamId) = try { negotiate() } finally { Locale.setDefault(locale) }
        val updates = sent(a, "update")
        assertTrue(updates.any { it.getString("connectionState") == "connecting" })
        assertTrue(updates.any { it.getString("iceGatheringState") == "gathering" })
        for (id in listOf(a, b)) {
            assertEquals("stable", sent(id, "signalingstatechange").last().getString("signalingState"))
            assertEquals("stable", sent(id, "update").last().getString("signalingState"))
        }
        assertTrue(sent(a, "negotiationneeded").isNotEmpty())
        // b reports the remote stream as "<b id>_<local stream id>".
        val track = sent(b, "track").first().getJSONArray("streams").getJSONObject(0)
        assertEquals("${b}_$streamId", track.getString("streamId"))
        // b added no tracks, so a gets no track event.
        assertTrue(sent(a, "track").isEmpty())

        val sender = senders.first()
        // Removing a sender succeeds once; repeating the removal fails with no detail.
        assertNull(call(RTC, "removeTrack", json("{id:'$a',sender:{senderId:'$sender'}}")).errMsg)
        assertEquals("removeTrack fail", call(RTC, "removeTrack", json("{id:'$a',sender:{senderId:'$sender'}}")).errMsg)
        assertNull(call(RTC, "removeTrack", json("{id:'$a',sender:{senderId:'${senders[1]}'}}")).errMsg)
        val offer = data(call(RTC, "createOffer", json("{id:'$a'}")))
        assertNull(call(RTC, "setLocalDescription", JSONObject().put("id", a).put("desc", offer)).errMsg)
        assertNull(call(RTC, "setRemoteDescription", JSONObject().put("id", b).put("desc", offer)).errMsg)
        // Once both senders are gone, renegotiating gives b exactly one removestream event.
        assertEquals(1, sent(b, "removestream").size)
        assertNull(call(RTC, "close", json("{id:'$a'}")).errMsg)
        assertEquals("closed", sent(a, "signalingstatechange").last().getString("signalingState"))
        // After close, the id no longer matches any connection.
        assertEquals("createOffer fail, No peerConnection matched", call(RTC, "createOffer", json("{id:'$a'}")).errMsg)
    }

    @Test
    fun mediaStream() {
        val streamId = getUserMedia()
        val tracks = tracksOf(streamId)
        // Builds a new stream from the first track, which is audio per the kind order checked in
        // mediaDevices.
        val created = data(call(MEDIA_STREAM, "createMediaStream", JSONObject().put("tracks", JSONArray().put(tracks.get(0)))))
            .getString("streamId")
        assertEquals(1, tracksOf(created).length())
        assertNull(call(MEDIA_STREAM, "addTrack", JSONObject().put("streamId", created).put("track", tracks.get(1))).errMsg)
        assertEquals(2, tracksOf(created).length())
        assertNull(call(MEDIA_STREAM, "removeTrack", JSONObject().put("streamId", created).put("track", tracks.get(0))).errMsg)
        // With audio removed, only the video track is left.
        assertEquals("video", tracksOf(created).getJSONObject(0).getString("kind"))

        val clone = data(call(MEDIA_STREAM, "clone", JSONObject().put("streamId", streamId))).getString("streamId")
        val cloned = tracksOf(clone)
        assertEquals(2, cloned.length())

        // stop takes the track JSON itself as params, and the track is left disabled in the source
        // stream.
        assertNull(call(MEDIA_STREAM, "stop", tracks.get(1)).errMsg)
        assertFalse(tracksOf(streamId).getJSONObject(1).getBoolean("enabled"))
        // Per-kind getters are refused with a pointer to getTracks.
        assertEquals("getAudioTracks fail, use getTracks instead", call(MEDIA_STREAM, "getAudioTracks", json("{}")).errMsg)
    }

    @Test
    fun mediaRecorder() {
        val streamId = getUserMedia()
        // Before creation, calls fail and name the missing recorder.
        assertEquals("start fail, mediaRecorder is not created", call(MEDIA_RECORDER, "start", json("{}")).errMsg)
        val create = call(MEDIA_RECORDER, "createMediaRecorder", json("{stream:{streamId:'$streamId'}}"))
        // Creation answers onSuccess with a null result: not failed, and no data.
        assertTrue(create.success == null && !create.failed)
        assertEquals("stop fail, state is inactive", call(MEDIA_RECORDER, "stop", json("{}")).errMsg)
        // State goes inactive, then recording, then inactive. Starting twice or stopping while
        // inactive fails and names the current state.
        assertEquals("recording", data(call(MEDIA_RECORDER, "start", json("{}"))).getString("state"))
        assertEquals("start fail, state is recording", call(MEDIA_RECORDER, "start", json("{}")).errMsg)
        assertEquals("inactive", data(call(MEDIA_RECORDER, "stop", json("{}"))).getString("state"))
    }

    @Test
    fun components() {
        val (_, b, streamId) = offer()
        val src = "webrtc://" + sent(b, "track").first().getJSONArray("streams").getJSONObject(0).getString("streamId")
        // The cast reaches getStreamTracks; the local stream has exactly one audio track.
        val audioTrack = (plugin.webRTCClient as WebRTCClient).getStreamTracks(streamId)!!.filterIsInstance<AudioTrack>().single()

        val video = event("insertWebRTCVideo", "{videoPlayerId:'v1',src:'$src'}") as WebRTCVideo
        val updated = event("updateWebRTCVideo", "{videoPlayerId:'v1',muted:true}") as WebRTCVideo
        // update changes the same object and keeps src, and muting leaves the audio track
        // disabled.
        assertTrue(updated === video && video.params.muted == true && video.params.src == src)
        assertFalse(audioTrack.enabled())
        // remove answers the player id, and updating a removed player answers null.
        assertEquals("v1", event("removeWebRTCVideo", "{videoPlayerId:'v1'}"))
        assertNull(event("updateWebRTCVideo", "{videoPlayerId:'v1'}"))

        // Audio follows muted: it is inserted muted, an update that unmutes enables the track, and
        // remove disables it again.
        assertTrue(event("insertWebRTCAudio", "{audioPlayerId:'a1',src:'$src',muted:true}") is WebRTCAudio)
        assertEquals("a1", event("updateWebRTCAudio", "{audioPlayerId:'a1',muted:false}"))
        assertTrue(audioTrack.enabled())
        assertEquals("a1", event("removeWebRTCAudio", "{audioPlayerId:'a1'}"))
        assertFalse(audioTrack.enabled())
        assertNull(event("updateWebRTCAudio", "{audioPlayerId:'a1'}"))
    }

    @Test
    fun componentsWithUnknownIds() {
        // Missing ids and bad JSON answer null. An event no handler knows leaves "no answer".
        assertNull(event("insertWebRTCVideo", "{src:'x'}"))
        assertNull(event("removeWebRTCVideo", "{videoPlayerId:'nope'}"))
        assertNull(event("removeWebRTCAudio", "{audioPlayerId:'nope'}"))
        assertNull(event("insertWebRTCVideo", "not json"))
        assertEquals("no answer", event("someOtherEvent", "{}"))
    }

    @Test
    fun missingParamsAndUnknownMethods() {
        // Each API reports a missing params object as "<method> fail, params is null".
        assertEquals("createOffer fail, params is null", call(RTC, "createOffer").errMsg)
        assertEquals("getTracks fail, params is null", call(MEDIA_STREAM, "getTracks").errMsg)
        assertEquals("createMediaRecorder fail, params is null", call(MEDIA_RECORDER, "createMediaRecorder").errMsg)
        assertEquals("getUserMedia fail, params is null", call(MEDIA_DEVICES, "getUserMedia").errMsg)
        assertEquals("getUserMedia fail, audio is false, video is false",
            call(MEDIA_DEVICES, "getUserMedia", json("{audio:false}")).errMsg)
        assertEquals("addTrack fail, track JSONObject is null", call(RTC, "addTrack", json("{id:'x'}")).errMsg)
        // An unknown method on any API, or an unknown API, gets a bare onFail with no errMsg.
        for (api in listOf(MEDIA_DEVICES, RTC, MEDIA_STREAM, MEDIA_RECORDER, "nope")) {
            val answer = call(api, "nope", json("{}"))
            assertTrue(answer.failed && answer.errMsg == null)
        }
    }

    @Test
    fun noIceServers() {
        // An empty iceServers list gives no connection.
        assertEquals("createRTCPeerConnection fail, peerConnection is null",
            call(RTC, "createRTCPeerConnection", json("{iceServers:[]}")).errMsg)
    }

    @Test
    fun descriptionTypesAndSignallingOrder() {
        val a = data(call(RTC, "createRTCPeerConnection", json("{iceServers:[{urls:'stun:s'}]}"))).getString("id")
        // "rollback" has no session type mapping, so it is refused before it reaches the
        // connection.
        assertEquals("setLocalDescription fail, sessionDescriptionType is null",
            call(RTC, "setLocalDescription", json("{id:'$a',desc:{type:'rollback',sdp:'v=0'}}")).errMsg)
        // A missing type or sdp is reported with an empty value after "is ".
        assertEquals("setRemoteDescription fail, type is ",
            call(RTC, "setRemoteDescription", json("{id:'$a',desc:{sdp:'v=0'}}")).errMsg)
        assertEquals("setLocalDescription fail, sdp is ",
            call(RTC, "setLocalDescription", json("{id:'$a',desc:{type:'offer'}}")).errMsg)
        val offer = data(call(RTC, "createOffer", json("{id:'$a',offerToReceiveAudio:true}")))
        // offerToReceiveAudio with no audio track adds a receive-only audio section.
        assertTrue(offer.getString("sdp").contains("m=audio") && offer.getString("sdp").contains("a=recvonly"))
        // Each of these fails with the method prefix: a's own offer relabelled as an answer, an
        // answer with no remote offer, and unparsable sdp.
        assertTrue(call(RTC, "setRemoteDescription", JSONObject().put("id", a).put("desc", offer.put("type", "answer")))
            .errMsg!!.startsWith("setRemoteDescription fail, "))
        assertTrue(call(RTC, "createAnswer", json("{id:'$a'}")).errMsg!!.startsWith("createAnswer fail, "))
        assertTrue(call(RTC, "setLocalDescription", json("{id:'$a',desc:{type:'offer',sdp:'garbage'}}"))
            .errMsg!!.startsWith("setLocalDescription fail, "))
    }

    @Test
    fun permissionDenied() {
        // No permission was granted. This failure is worded "mediaDevices:fail …" rather than
        // "<method> fail".
        assertEquals("mediaDevices:fail unauthorized, denied android.permission.RECORD_AUDIO",
            call(MEDIA_DEVICES, "getUserMedia", json("{audio:true}")).errMsg)
    }

    private companion object {
        /**
         * The API names passed to invoke.
         */
        const val MEDIA_DEVICES = "mediaDevices"
        const val RTC = "rtcPeerConnection"
        const val MEDIA_STREAM = "mediaStream"
        const val MEDIA_RECORDER = "mediaRecorder"
    }
}
