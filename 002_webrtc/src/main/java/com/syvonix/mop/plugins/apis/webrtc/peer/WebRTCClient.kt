package com.syvonix.mop.plugins.apis.webrtc.peer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.apis.webrtc.model.VideoTrackWithRender
import com.syvonix.mop.plugins.apis.webrtc.state.id
import com.syvonix.mop.plugins.apis.webrtc.state.idNotDisposed
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Simple RTCClient implementation.
 */

internal class WebRTCClient(private val context: Context?) {

    private val gson: Gson by lazy { GsonBuilder().create() }

    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val sendQueue: MutableList<String> by lazy { ArrayList<String>() }
    private val candidateQueue: MutableList<String> by lazy { ArrayList<String>() }
    private val videoTracks: MutableList<VideoTrackWithRender> by lazy { ArrayList<VideoTrackWithRender>() }

    private val peerConnections: MutableList<PeerConnection> by lazy { ArrayList<PeerConnection>() }
    private val mediaStreams: MutableList<MediaStream> by lazy { ArrayList<MediaStream>() }


    @Suppress("unused")
    fun sendEvent(id: String, data: Any?, type: String) {
        mainHandler.post(PostEventTask(this, id, data, type))
    }

    fun emitEvent(id: String, event: String, data: JSONObject?) {
        // Without an SDK context the event is dropped silently.
        SdkContextHolder.sdkContext?.let {
            val channel: WebRTCChannel = it.getApi(WebRTCChannel::class.java) as WebRTCChannel
            channel.emitStateEvent(id, event, data)
        }
    }

    fun removeEndedStreams() {
        mediaStreams.removeAll(DisposedStreamPredicate)
    }

    fun buildStreamId(connection: PeerConnection, streamId: String): String {
        // The connection id prefix keeps ids apart across connections: connection id "2" and
        // stream "abc" give "2_abc".
        return "${id(connection)}_$streamId"
    }

    @Suppress("unused")
    fun registerVideoTrack(videoTrack: VideoTrack, renderer: SurfaceViewRenderer) {
        videoTracks.add(VideoTrackWithRender(videoTrack, renderer))
    }

    @Suppress("unused")
    fun unregisterVideoTrack(videoTrack: VideoTrack, renderer: SurfaceViewRenderer) {
        // Matching is by renderer only: every entry using this renderer is detached and removed,
        // whatever its track.
        videoTracks.removeAll(RendererRemovalPredicate(renderer))
    }

    private fun onAddTracks(connection: PeerConnection, mediaStreams: Array<out MediaStream>) {
        FinAppTrace.d(
            "WebRTCClient",
            "onAddTrack mediaStreams=${mediaStreams.map { it.idNotDisposed }}"
        )
        // Stream changes run as tasks on the main looper, so these tasks update mediaStreams there
        // rather than on the calling thread.
        mainHandler.post(AddTracksTask(this, mediaStreams, connection))
    }

    fun onDestroy() {
        videoTracks.forEach { videoTrackWithRender ->
            with(videoTrackWithRender) {
                videoTrack.removeSink(renderer)
                // Sinks are detached at once, but renderer release is posted to the main looper
                // and runs after this method returns.
                mainHandler.post(Runnable { renderer.release() })
            }
        }
        videoTracks.clear()
        // The predicate always returns true, so one pass disposes every connection and empties the
        // list.
        peerConnections.removeAll { it.dispose();true }
        mediaStreams.forEach { it.dispose() }
        mediaStreams.clear()
        FinAppTrace.e("WebRTCClient", "onDestroy end")
    }

    private fun onRemoveStream(connection: PeerConnection, mediaStream: MediaStream, id: String) {
        FinAppTrace.d(
            "WebRTCClient",
            "onRemoveStream id=${id} streamId=${mediaStream} state=${mediaStream.id}"
        )
        mainHandler.post(RemoveStreamTask(this, mediaStream, connection))
    }

    class LocalSdpObserver(
        private val mNativePtr: WebRTCClient,
        private val callback: FinCallback<SessionDescription>,
        private val description: SessionDescription
    ) : SdpObserver {
        override fun onSetSuccess() {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onSetSuccess")
            // Results are reposted, so callbacks always run on the main looper.
            mNativePtr.mainHandler.post(Runnable {
                // This reports the description given at construction, not one produced by the
                // connection.
                callback.onSuccess(description)
            })
        }

        override fun onCreateSuccess(p0: SessionDescription?) {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onCreateSuccess : ${p0}")
        }

        override fun onSetFailure(p0: String?) {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onSetFailure ${p0}")
            mNativePtr.mainHandler.post(Runnable {
                // This observer uses -5 for a set failure and -4 for a create failure. The remote
                // observer uses -4 and -3, so -4 means different things in the two.
                callback.onError(-5, p0)
            })
        }

        override fun onCreateFailure(p0: String?) {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onCreateFailure ${p0}")
            mNativePtr.mainHandler.post(Runnable {
                callback.onError(-4, p0)
            })
        }
    }


    inner class RemoteSdpObserver(
        private val mNativePtr: WebRTCClient,
        private val description: SessionDescription,
        private val callback: FinCallback<SessionDescription>
    ) : SdpObserver {

        override fun onSetSuccess() {
            FinAppTrace.d("WebRTCClient", "setRemoteDescription onSetSuccess")
            mNativePtr.mainHandler.post(Runnable {
                callback.onSuccess(description)
            })
        }

        override fun onCreateSuccess(p0: SessionDescription?) {
            FinAppTrace.d(
                "WebRTCClient",
                "setRemoteDescription onCreateSuccess : ${p0 === description}"
            )
        }

        override fun onSetFailure(p0: String?) {
            FinAppTrace.d("WebRTCClient", "setRemoteDescription onSetFailure ${p0}")
            mNativePtr.mainHandler.post(Runnable {
                callback.onError(-4, p0)
            })
        }

        override fun onCreateFailure(p0: String?) {
            FinAppTrace.d("WebRTCClient", "setRemoteDescription onCreateFailure ${p0}")
            mNativePtr.mainHandler.post(Runnable {
                callback.onError(-3, p0)
            })
        }
    }

    internal class PostEventTask(
        private val mNativePtr: WebRTCClient,
        private val id: String,
        private val data: Any?,
        private val type: String
    ) : Runnable {

        /**
         * The context must be a FinAppHomeActivity. The event always goes out under the fixed name
         * "custom_event_onRTCPeerConnection".
         */
        override fun run() {
            (mNativePtr.context as FinAppHomeActivity).serviceSubscribeCallbackHandler(
                "custom_event_onRTCPeerConnection",
                JSONObject().put("id", id).put("data", data).put("type", type).toString(),
                0,
                EventResultCallback(this)
            )
        }

        internal class EventResultCallback(
            private val task: PostEventTask
        ) : ValueCallback<String> {
            override fun onReceiveValue(p0: String?) {
                FinAppTrace.d("WebRTCClient", "onRTCPeerConnection ${task.id}, ${task.type} ${task.data?.toString()}: ${p0}")
            }
        }
    }

    internal class AddTracksTask(
        private val mNativePtr: WebRTCClient,
        private val streams: Array<out MediaStream>,
        private val connection: PeerConnection
    ) : Runnable {

        override fun run() {
            // Disposed streams go first, so every stored stream keeps a non-null id. A disposed
            // incoming stream, whose id is null, then matches nothing in the next step.
            mNativePtr.removeEndedStreams()

            // A stored stream with the same id as an incoming one is replaced, so a stream
            // announced again is not listed twice.
            mNativePtr.mediaStreams.removeAll(StreamContainsPredicate(this))

            val postBody = JSONObject()
            val arrays = JSONArray()
            streams.forEach {
                val streamId = it.idNotDisposed
                // A disposed stream is neither stored nor reported. The event is still emitted,
                // possibly with an empty "streams" array.
                if (streamId == null) {
                    FinAppTrace.d(
                        "WebRTCClient",
                        "onAddTrack mediaStream disposed:${it.hashCode()}"
                    )
                } else {
                    mNativePtr.mediaStreams.add(it)
                    arrays.put(JSONObject().put("streamId", mNativePtr.buildStreamId(connection, streamId)))
                }
            }
            postBody.put("streams", arrays)
            mNativePtr.emitEvent(id(connection), "track", postBody)
        }

        internal class StreamContainsPredicate(
            private val task: AddTracksTask
        ) : Function1<MediaStream, Boolean> {

            override fun invoke(p0: MediaStream): Boolean {
                // Streams compare by id, not identity, so a new object for the same stream
                // replaces the old one.
                return task.streams.any { it.idNotDisposed == p0.idNotDisposed }
            }
        }
    }

    internal class RendererRemovalPredicate(
        private val renderer: SurfaceViewRenderer
    ) : Function1<VideoTrackWithRender, Boolean> {

        override fun invoke(videoTrackWithRender: VideoTrackWithRender): Boolean {
            return if (videoTrackWithRender.renderer == renderer) {
                videoTrackWithRender.videoTrack.removeSink(videoTrackWithRender.renderer)
                true
            } else {
                false
            }
        }
    }

    internal object DisposedStreamPredicate : Function1<MediaStream, Boolean> {
        override fun invoke(p0: MediaStream): Boolean {
            if (p0.idNotDisposed == null) {
                FinAppTrace.d(
                    "WebRTCClient",
                    "removeDisposedMediaStream mediaStream:${p0.hashCode()}"
                )
                return true
            }
            return false
        }
    }

    internal class RemoveStreamTask(
        private val mNativePtr: WebRTCClient,
        private val stream: MediaStream,
        private val connection: PeerConnection
    ) : Runnable {

        override fun run() {
            mNativePtr.removeEndedStreams()
            // This runs after removeEndedStreams for the same reason as in AddTracksTask. A
            // disposed target, with a null id, cannot match any remaining entry.
            mNativePtr.mediaStreams.removeAll(SameStreamPredicate(this))
            // The event carries no payload. Only the connection id says which connection lost a
            // stream.
            mNativePtr.emitEvent(id(connection), "removestream", null)
        }

        internal class SameStreamPredicate(
            private val task: RemoveStreamTask
        ) : Function1<MediaStream, Boolean> {

            override fun invoke(p0: MediaStream): Boolean {
                return p0.idNotDisposed == task.stream.idNotDisposed
            }
        }
    }
}
