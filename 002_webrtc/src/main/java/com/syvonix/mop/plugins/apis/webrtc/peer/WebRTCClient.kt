package com.syvonix.mop.plugins.apis.webrtc.peer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.WebRTCAudio
import com.syvonix.lib.applet.model.WebRTCAudioParams
import com.syvonix.lib.applet.model.WebRTCVideo
import com.syvonix.lib.applet.model.WebRTCVideoParams
import com.syvonix.mop.plugins.apis.webrtc.WebRTCComponentManager
import com.syvonix.mop.plugins.apis.webrtc.model.IceCandidateParams
import com.syvonix.mop.plugins.apis.webrtc.model.PeerConnectionParams
import com.syvonix.mop.plugins.apis.webrtc.model.Track
import com.syvonix.mop.plugins.apis.webrtc.model.VideoTrackWithRender
import com.syvonix.mop.plugins.apis.webrtc.render.DetachAwareSurfaceRenderer
import com.syvonix.mop.plugins.apis.webrtc.state.id
import com.syvonix.mop.plugins.apis.webrtc.state.idNotDisposed
import com.syvonix.mop.plugins.apis.webrtc.state.isActive
import com.syvonix.mop.plugins.apis.webrtc.state.removeFromParent
import com.syvonix.mop.plugins.apis.webrtc.state.stringValue
import com.syvonix.mop.plugins.apis.webrtc.state.toJsonObject
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.UUID

/**
 * Simple RTCClient implementation.
 */

class WebRTCClient(private val context: Context) : WebRTCApi {

    /**
     * Built by initFactory from the constructor. Every source, track and connection below comes
     * from it, and onDestroy disposes it last.
     */
    private lateinit var peerConnectionFactory: PeerConnectionFactory

    /**
     * One front camera, one video source and one capture helper exist per client.
     * initVideoCapturer creates them on first need, and every local video track shares them.
     */
    private var cameraCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    /**
     * A single audio source, created on first need by initAudioSource and shared by every local
     * and cloned audio track.
     */
    private var audioSource: AudioSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Ids of tracks this client made from the camera or microphone; ids are only ever added. Any
     * track not listed is treated as remote. That decides whether binding it starts the camera and
     * whether a component's muted setting may enable or disable it.
     */
    private val localVideoTrackIds by lazy { mutableListOf<String>() }
    private val localAudioTrackIds by lazy { mutableListOf<String>() }

    /**
     * Every stream this client knows, local or remote. Almost every lookup by stream id searches
     * only this list, so a stream that is not registered here is invisible to those methods.
     */
    private val mediaStreams by lazy { mutableListOf<MediaStream>() }
    /**
     * Connections found by id(). closePeerConnection removes and disposes an entry, and onDestroy
     * disposes them all.
     */
    private val peerConnections by lazy { mutableListOf<PeerConnection>() }
    /**
     * Records which video track feeds which renderer. hasEnabledVideoTrack reads it to decide
     * whether the camera may stop. reportTrackAdded re-attaches sinks from it, and releaseTrack
     * uses it to find a renderer to blank.
     */
    private val videoTrackWithRenders by lazy { mutableListOf<VideoTrackWithRender>() }

    /**
     * Main-looper handler. SDP results, events and stream bookkeeping that arrive on WebRTC's own
     * threads are all posted through it.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val gson by lazy { Gson() }

    private val sendQueue: MutableList<String> by lazy { ArrayList<String>() }
    private val candidateQueue: MutableList<String> by lazy { ArrayList<String>() }

    /**
     * Built lazily with this client passed in. Component registration, lookups and the final event
     * dispatch go through it.
     */
    private val webRTCComponentManager by lazy {
        WebRTCComponentManager(context, this)
    }

    /**
     * EGL context shared by the codec factories, the capture helper and every renderer that
     * createVideo initializes. It is released in onDestroy.
     */
    lateinit var eglBase: EglBase

    init {
        // The factory has to exist before any other method touches peerConnectionFactory or
        // eglBase, so it is built here.
        initFactory()
    }

    /**
     * 创建摄像头捕获器
     *
     * @param front 前置摄像头为true
     */
    private fun createCameraCapturer(front: Boolean): CameraVideoCapturer? {
        // Camera2 is used when the device supports it; otherwise this falls back to the Camera1
        // enumerator.
        val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(context)) {
            Camera2Enumerator(context)
        } else {
            Camera1Enumerator()
        }
        //枚举系统中所有摄像头设备的名称
        enumerator.deviceNames.forEach { name ->
            if (if (front) enumerator.isFrontFacing(name) else enumerator.isBackFacing(name)) {
                // Returns the first device, in deviceNames order, whose facing matches. The null
                // events handler means camera events are not observed.
                return enumerator.createCapturer(name, null)
            }
        }
        // With no matching camera this returns null, which makes initVideoCapturer report false.
        FinAppTrace.e(TAG, "createCameraCapturer failure! device not found.")
        return null
    }

    /**
     * The EGL base is created first because both codec factories take its context.
     * PeerConnectionFactory.initialize must run before the builder creates the factory.
     */
    fun initFactory() {
        //创建一个新的EglBase类型的实例
        eglBase = EglBase.create()
        //OpenGL ES的上下文环境
        val rootEglBaseContext = eglBase.eglBaseContext

        //webrtc模块初始化 --> 必须优先初始化PeerConnection的相关组件
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions
                .builder(context)
                .createInitializationOptions()
        )

        val options = PeerConnectionFactory.Options()

        //PeerConnectionFactory的默认视频编码器
        val defaultVideoEncoderFactory = DefaultVideoEncoderFactory(
            rootEglBaseContext,
            true,
            true
        )
        //此处也是需要使用默认的视频解码器
        val defaultVideoDecoderFactory = DefaultVideoDecoderFactory(rootEglBaseContext)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(defaultVideoEncoderFactory)
            .setVideoDecoderFactory(defaultVideoDecoderFactory)
            .createPeerConnectionFactory()
    }

    /**
     * Returns true without doing anything once a capturer exists. Returns false only when no front
     * camera is found, and in that case videoSource stays null.
     */
    fun initVideoCapturer(): Boolean {
        if (null == cameraCapturer) {
            surfaceTextureHelper = SurfaceTextureHelper.create("FinWebRTCCaptureThread", eglBase.eglBaseContext)
            //创建摄像头捕获器 - 创建前置摄像头的捕获器
            val capturer = createCameraCapturer(true) ?: return false
            cameraCapturer = capturer
            videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast)
            // The source is created before initialize because the capturer delivers its frames
            // into that source's capturerObserver.
            capturer.initialize(surfaceTextureHelper, context.applicationContext, videoSource!!.capturerObserver)
        }
        return true
    }

    fun initAudioSource() {
        // Created once and reused, so every audio track shares one source.
        if (null == audioSource) {
            audioSource = peerConnectionFactory.createAudioSource(MediaConstraints())
        }
    }

    fun startCapture() {
        // Requests width 480, height 640 at 30 fps from the shared camera. Does nothing when no
        // capturer was ever created.
        cameraCapturer?.startCapture(480, 640, 30)
    }

    fun stopCapture() {
        cameraCapturer?.stopCapture()
    }

    /**
     * Only tracks this client created from the camera start it. Binding a remote video track to a
     * renderer never does.
     */
    fun startCaptureIfLocal(videoTrack: VideoTrack) {
        if (isLocalVideoTrack(videoTrack)) {
            startCapture()
        }
    }

    /**
     * Stops the shared camera once no local video track is both enabled and either bound to a
     * renderer or attached to a sender of some connection.
     */
    fun stopCaptureIfUnused() {
        if (!hasEnabledVideoTrack()) {
            stopCapture()
        }
    }


    /**
     * Returns null when neither kind is requested. When no front camera exists, a video request
     * quietly yields a stream without video, which may be empty. Capture does not start here; it
     * starts later in addTrack or when a renderer binds the track.
     */
    override fun createLocalStream(hasAudio: Boolean, hasVideo: Boolean): MediaStream? {
        if (!(hasAudio || hasVideo)) {
            return null
        }
        //创建一个新的本地流
        val stream = peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        if (hasVideo && initVideoCapturer()) {
            //创建本地视频轨道Track
            val videoTrack: VideoTrack = peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), videoSource)
            // Recorded so this track counts as local for camera start/stop and is exempt from mute
            // handling.
            localVideoTrackIds += videoTrack.id()
            //将本地视频轨道添加至流 Stream 中
            stream.addTrack(videoTrack)
        }
        if (hasAudio) {
            initAudioSource()
            //创建本地音频轨道 Track
            val audioTrack: AudioTrack = peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), audioSource)
            localAudioTrackIds += audioTrack.id()
            //将本地的音频轨道 Track 添加至流Stream中
            stream.addTrack(audioTrack)
        }
        // Registered even when it ended up with no tracks, so getTracks and addTrack can find it
        // by its random id.
        mediaStreams += stream
        return stream
    }

    /**
     * Always registers a new stream under a random id. With streamId it holds the same track
     * objects as that stream; without it each Track is found by its own streamId and added via
     * addTrackToMediaStream.
     */
    override fun createRemoteStream(streamId: String?, tracks: List<Track>?): MediaStream {
        // The new stream always has a random id, never streamId, so callers must read it from the
        // returned object.
        val stream = peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        mediaStreams += stream

        if (streamId.isNullOrEmpty()) {
            // Each Track is looked up in the stream named by its own streamId. Tracks that cannot
            // be found are skipped without error.
            if (tracks.isNullOrEmpty().not()) {
                tracks?.forEach { track ->
                    addTrackToMediaStream(stream.getId(), track)
                }
            }
        } else {
            // These are the same track objects, not copies, so enabling or disabling one affects
            // every stream that holds it.
            getStreamTracks(streamId)?.forEach { mediaStreamTrack ->
                if (mediaStreamTrack is AudioTrack) {
                    stream.addTrack(mediaStreamTrack)
                } else if (mediaStreamTrack is VideoTrack) {
                    stream.addTrack(mediaStreamTrack)
                }
            }
        }
        return stream
    }

    /**
     * Tracks that fail to clone, such as video when there is no camera, are left out, so the clone
     * may hold fewer tracks than the source or none.
     */
    override fun cloneStream(streamId: String): MediaStream {
        val stream = peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        mediaStreams += stream
        getStreamTracks(streamId)?.forEach { mediaStreamTrack ->
            cloneTrack(mediaStreamTrack)?.let {
                if (it is VideoTrack) {
                    stream.addTrack(it)
                } else {
                    // cloneTrack only ever builds audio or video tracks, so this cast holds for
                    // every non-video result.
                    stream.addTrack(it as AudioTrack)
                }
            }
        }
        return stream
    }

    /**
     * 生成一个相同类型、相同启用状态的track
     *
     * @param mediaStreamTrack 输入的流轨道
     * @return 新的轨道，失败时为null
     */
    fun cloneTrack(mediaStreamTrack: MediaStreamTrack): MediaStreamTrack? {
        val trackId = UUID.randomUUID().toString()
        //获取轨道类型(视频或音频)
        val mediaTrackKind = mediaStreamTrack.kind()
        //轨道是否可用
        val enabled = mediaStreamTrack.enabled()
        var track: MediaStreamTrack? = null
        // Any kind other than "audio" is handled as video.
        if (mediaTrackKind == "audio") {
            try {
                //音轨
                initAudioSource()
                track = peerConnectionFactory.createAudioTrack(trackId, audioSource)
                // Clones count as local, so they start the camera or are exempt from muting like
                // any local track.
                localAudioTrackIds += track.id()
                track.setEnabled(enabled)
            } catch (e: Exception) {
                e.printStackTrace()
                track = null
            }
        } else {
            //视频track
            try {
                // Without a front camera the track stays null and the caller skips it.
                if (initVideoCapturer()) {
                    track = peerConnectionFactory.createVideoTrack(trackId, videoSource)
                    localVideoTrackIds += track.id()
                    track.setEnabled(enabled)
                    FinAppTrace.d(TAG, "createTrackAddToMediaStream videoTrack : $track")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                track = null
            }
        }
        FinAppTrace.d(TAG, "cloneTrack:$mediaStreamTrack cloned:$track")
        return track
    }

    /**
     * Returns null for a null or empty server list. Each entry's urls is read as one string, and a
     * missing username or credential becomes an empty string through optString.
     */
    override fun createPeerConnection(iceServers: List<JSONObject>?): PeerConnection? {
        if (iceServers.isNullOrEmpty()) {
            return null
        }
        //此处的iceServer是stun、turn服务器列表
        val newIceServers = iceServers.map { iceServer ->
            //IceServer是STUN或TURN服务器的描述类
            PeerConnection.IceServer.builder(iceServer.optString("urls")) //服务器URL列表。
                .setUsername(iceServer.optString("username")) //设置此IceServer的用户名。 用户名将仅在TURN服务器中使用。
                .setPassword(iceServer.optString("credential")) //password  设置此IceServer的密码。 密码将仅在TURN服务器中使用。
                .createIceServer()
        }
        //新建一个PeerConnetion 对象
        var peerConnection: PeerConnection? = null
        // The observer captures the variable peerConnection, not its value. Callbacks that fire
        // before this assignment see null, and every report function ignores a null connection.
        peerConnection = peerConnectionFactory.createPeerConnection(
            //RTCConfiguration 用于指定如何建立Peer2Peer连接的。
            PeerConnection.RTCConfiguration(newIceServers),
            //PeerConnection.Observer是一个PeerConnection事件回调的观察者
            object : PeerConnection.Observer {
                //信令状态发生变化回调
                override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onSignalingChange signalingState : $signalingState"
                    )
                    // Each state callback also emits a full "update" snapshot through
                    // reportConnectionState after its own specific event.
                    reportSignalingState(peerConnection, signalingState)
                    reportConnectionState(peerConnection)
                }

                //Ice连接监听
                override fun onIceConnectionChange(iceConnectionState: PeerConnection.IceConnectionState?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onIceConnectionChange iceConnectionState : $iceConnectionState"
                    )
                    reportIceConnectionState(peerConnection, iceConnectionState)
                    reportConnectionState(peerConnection)
                }

                override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onStandardizedIceConnectionChange newState : $newState"
                    )
                    reportConnectionState(peerConnection)
                }

                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                    FinAppTrace.d(TAG, "createPeerConnection onConnectionChange newState : $newState")
                    reportConnectionState(peerConnection)
                }

                override fun onIceConnectionReceivingChange(p0: Boolean) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onIceConnectionReceivingChange p0 : $p0"
                    )
                    reportConnectionState(peerConnection)
                }

                override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onIceGatheringChange iceGatheringState : $iceGatheringState"
                    )
                    reportConnectionState(peerConnection)
                }

                //新的Ice候选创建好了。相互交换IceCandidates
                override fun onIceCandidate(iceCandidate: IceCandidate?) {
                    FinAppTrace.d(TAG, "createPeerConnection onIceCandidate iceCandidate : $iceCandidate")
                    reportIceCandidate(peerConnection, iceCandidate)
                    reportConnectionState(peerConnection)
                }

                override fun onIceCandidatesRemoved(iceCandidateArray: Array<out IceCandidate>?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onIceCandidatesRemoved iceCandidateArray : $iceCandidateArray"
                    )
                    reportConnectionState(peerConnection)
                }

                // Nothing is registered here; remote streams are taken from onAddTrack instead.
                override fun onAddStream(mediaStream: MediaStream?) {
                    FinAppTrace.d(TAG, "createPeerConnection onAddStream mediaStream : $mediaStream")
                }

                override fun onRemoveStream(mediaStream: MediaStream?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onRemoveStream mediaStream : $mediaStream"
                    )
                    reportStreamRemoved(peerConnection, mediaStream)
                }

                override fun onDataChannel(dataChannel: DataChannel?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onDataChannel dataChannel : $dataChannel"
                    )
                }

                override fun onRenegotiationNeeded() {
                    FinAppTrace.d(TAG, "createPeerConnection onRenegotiationNeeded")
                    reportNegotiationNeeded(peerConnection)
                }

                override fun onAddTrack(rtpReceiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onAddTrack rtpReceiver : $rtpReceiver, mediaStreams : $mediaStreams"
                    )
                    // Only the streams are passed on; the receiver is used only in the log line.
                    reportTrackAdded(peerConnection, mediaStreams)
                }

                override fun onTrack(transceiver: RtpTransceiver?) {
                    FinAppTrace.d(
                        TAG,
                        "createPeerConnection onTrack transceiver : $transceiver"
                    )
                    reportTransceiver(peerConnection, transceiver)
                }
            }
        )
        // Registered only when creation succeeded. The initial snapshot is sent before the
        // connection is listed, but emitEvent looks it up only when its posted block runs on the
        // main thread.
        peerConnection?.let {
            FinAppTrace.d(
                TAG,
                "createPeerConnection : ${it.id()}"
            )
            reportInitialState(it)
            peerConnections += it
        }
        return peerConnection
    }

    /**
     * Returns null for an unknown stream and for one with no tracks, never an empty list. Audio
     * tracks come before video. Each track's id fills two constructor positions, a null kind
     * becomes empty, and any state other than LIVE is reported as "ended".
     */
    override fun getTracks(streamId: String): List<Track>? {
        return mediaStreams.find {
            it.id() == streamId
        }?.let {
            it.audioTracks + it.videoTracks
        }?.takeIf {
            it.isNotEmpty()
        }?.map {
            Track(
                "",
                it.enabled(),
                it.id(),
                it.kind().orEmpty(),
                it.id(),
                false,
                if (it.state() == MediaStreamTrack.State.LIVE) {
                    "live"
                } else {
                    "ended"
                },
                streamId
            )
        }
    }

    /**
     * Raw track objects, audio first. Returns null when the stream is not registered and an empty
     * list when it has no tracks.
     */
    fun getStreamTracks(streamId: String): List<MediaStreamTrack>? {
        return mediaStreams.find {
            it.id() == streamId
        }?.let {
            it.audioTracks + it.videoTracks
        }
    }

    /**
     * Returns null when the connection, the stream named by track.streamId or the track inside
     * that stream is missing, and also when adding throws. The sender gets that stream's id as its
     * stream id, and adding a local video track starts the camera.
     */
    override fun addTrack(id: String, track: Track): RtpSender? {
        return peerConnections
            .find {
                it.id() == id
            }?.let { peerConnection ->
                try {
                    mediaStreams.find {
                        it.id() == track.streamId
                    }?.let {
                        // The registered stream's id becomes the sender's single stream id.
                        val streamIds = mutableListOf(it.getId())
                        val trackId = track.id
                        // Any kind other than "audio" is searched among the video tracks.
                        if (track.kind == "audio") {
                            it.audioTracks.find {
                                it.id() == trackId
                            }?.let { audioTrack ->
                                FinAppTrace.d(TAG, "addTrack audioTrack : $audioTrack")
                                //添加本地音频轨道至远端peerConnection
                                peerConnection.addTrack(audioTrack, streamIds)
                            }
                        } else {
                            it.videoTracks.find {
                                it.id() == trackId
                            }?.let { videoTrack ->
                                FinAppTrace.d(TAG, "addTrack videoTrack : $videoTrack")
                                peerConnection.addTrack(videoTrack, streamIds).also {
                                    startCaptureIfLocal(videoTrack)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
    }

    /**
     * Returns false when the connection or sender is missing, or when removal throws. Otherwise it
     * returns the library's result, and the camera stops if no local video track is still in use.
     */
    override fun removeTrack(id: String, senderId: String): Boolean {
        return peerConnections.find {
            it.id() == id
        }?.let { peerConnection ->
            try {
                // The return false inside the finder leaves removeTrack entirely, skipping the
                // stopCaptureIfUnused step.
                peerConnection.removeTrack(
                    peerConnection.senders.find {
                        it.id() == senderId
                    } ?: return false
                ).also {
                    stopCaptureIfUnused()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    /**
     * The track is found in its own stream (track.streamId) and added to streamId's stream as the
     * same object. Returns false when either stream or the track is missing, or when adding
     * throws.
     */
    override fun addTrackToMediaStream(streamId: String, track: Track): Boolean {
        return try {
            mediaStreams.find {
                it.id() == streamId
            }?.let { stream ->
                getStreamTracks(track.streamId)?.find {
                    it.id() == track.id
                }?.let { mediaStreamTrack ->
                    val added = if (mediaStreamTrack is AudioTrack) {
                        stream.addTrack(mediaStreamTrack)
                    } else {
                        stream.addTrack(mediaStreamTrack as VideoTrack)
                    }
                    FinAppTrace.d(TAG, "addTrackToMediaStream track : $mediaStreamTrack")
                    added
                }
            } ?: return false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Unlike addTrackToMediaStream, this looks for the track in streamId's own stream and ignores
     * track.streamId.
     */
    override fun removeTrackFromMediaStream(streamId: String, track: Track): Boolean {
        return try {
            mediaStreams.find {
                it.id() == streamId
            }?.let { stream ->
                getStreamTracks(streamId)?.find {
                    it.id() == track.id
                }?.let { mediaStreamTrack ->
                    val removed = if (mediaStreamTrack is AudioTrack) {
                        stream.removeTrack(mediaStreamTrack)
                    } else {
                        stream.removeTrack(mediaStreamTrack as VideoTrack)
                    }
                    FinAppTrace.d(TAG, "removeTrackFromMediaStream track : $mediaStreamTrack result=$removed")
                    removed
                }
            } ?: return false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Error codes: -1 means no connection matched, reported at once on the caller's thread. -2
     * means the created description was null, -3 means creation failed and -4 means a set failed;
     * these three are posted to the main thread.
     */
    override fun createOffer(
        id: String,
        receiveAudio: Boolean,
        receiveVideo: Boolean,
        callback: FinCallback<SessionDescription>
    ) {
        peerConnections.find {
            it.id() == id
        }?.let { peerConnection ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                    FinAppTrace.d(TAG, "createOffer onCreateSuccess : $sessionDescription")
                    handler.post {
                        sessionDescription?.also {
                            callback.onSuccess(it)
                        } ?: callback.onError(-2, "sessionDescription is null")
                    }
                }

                override fun onSetSuccess() {
                    FinAppTrace.d(TAG, "createOffer onSetSuccess")
                }

                override fun onCreateFailure(error: String?) {
                    FinAppTrace.d(TAG, "createOffer onCreateFailure $error")
                    handler.post {
                        callback.onError(-3, error)
                    }
                }

                override fun onSetFailure(error: String?) {
                    FinAppTrace.d(TAG, "createOffer onSetFailure $error")
                    handler.post {
                        callback.onError(-4, error)
                    }
                }
            }

            // The receive flags are passed as "true" or "false" strings among the mandatory
            // constraints.
            val constraints = MediaConstraints().apply {
                mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "OfferToReceiveAudio",
                        receiveAudio.toString()
                    )
                )
                mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo",
                        receiveVideo.toString()
                    )
                )
            }
            // This only creates the offer. The caller must still apply it through
            // setLocalDescription before it takes effect.
            peerConnection.createOffer(observer, constraints)
        } ?: callback.onError(-1, "No peerConnection matched")

    }

    override fun setLocalDescription(
        id: String,
        type: SessionDescription.Type,
        description: String,
        callback: FinCallback<SessionDescription>
    ) {
        // On success the callback gets the very SessionDescription that was set. A failure gives
        // -5 for a set and -4 for a create, both through LocalSdpObserver.
        peerConnections.find {
            it.id() == id
        }?.let { peerConnection ->
            val sdp = SessionDescription(type, description)
            peerConnection.setLocalDescription(
                LocalSdpObserver(this@WebRTCClient, callback, sdp),
                sdp
            )
        } ?: callback.onError(-1, "No peerConnection matched")
    }


    override fun setRemoteDescription(
        id: String,
        type: SessionDescription.Type,
        description: String,
        callback: FinCallback<SessionDescription>
    ) {
        // Through RemoteSdpObserver, success returns the applied description, a set failure gives
        // -4 and a create failure -3. An unknown id gives -1 synchronously.
        peerConnections.find {
            it.id() == id
        }?.let { peerConnection ->
            val sdp = SessionDescription(type, description)
            peerConnection.setRemoteDescription(
                RemoteSdpObserver(this@WebRTCClient, sdp, callback),
                sdp
            )
        } ?: callback.onError(-1, "No peerConnection matched")
    }

    override fun createAnswer(
        id: String,
        callback: FinCallback<SessionDescription>
    ) {
        // Uses the same codes as createOffer, except that a set failure is only logged and the
        // callback is never told.
        peerConnections.find {
            it.id() == id
        }?.let { peerConnection ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                    FinAppTrace.d(TAG, "createAnswer onCreateSuccess : $sessionDescription")
                    handler.post {
                        sessionDescription?.also {
                            callback.onSuccess(it)
                        } ?: callback.onError(-2, "sessionDescription is null")
                    }
                }

                override fun onSetSuccess() {
                    FinAppTrace.d(TAG, "createAnswer onSetSuccess")
                }

                override fun onCreateFailure(error: String?) {
                    FinAppTrace.d(TAG, "createAnswer onCreateFailure $error")
                    handler.post {
                        callback.onError(-3, error)
                    }
                }

                override fun onSetFailure(error: String?) {
                    FinAppTrace.d(TAG, "createAnswer onSetFailure $error")
                }
            }

            val constraints = MediaConstraints().apply {
                // The answer asks for voice activity detection through a mandatory constraint.
                mandatory.add(MediaConstraints.KeyValuePair("voiceActivityDetection", true.toString()))
            }
            peerConnection.createAnswer(observer, constraints)
        } ?: callback.onError(-1, "No peerConnection matched")
    }

    /**
     * Only logs and returns when the connection is unknown or the JSON cannot be parsed into
     * IceCandidateParams, so the caller never learns of the failure.
     */
    override fun addIceCandidate(id: String, iceCandidateObject: JSONObject) {
        val peerConnection = peerConnections.find {
            it.id() == id
        }
        if (peerConnection == null) {
            FinAppTrace.d(TAG, "addIceCandidate peerConnection : $peerConnection")
            return
        }
        val iceCandidateParams =
            try {
                gson.fromJson(
                    iceCandidateObject.toString(),
                    IceCandidateParams::class.java
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        if (iceCandidateParams == null) {
            FinAppTrace.d(TAG, "addIceCandidate iceCandidateParams : $iceCandidateParams")
            return
        }

        // Missing fields default to an empty mid, line index 0 and an empty candidate, so a
        // partial object is still handed to the connection.
        val sdpMid = iceCandidateParams.sdpMid ?: ""
        val sdpMLineIndex = iceCandidateParams.sdpMLineIndex ?: 0
        val sdp = iceCandidateParams.candidate ?: ""

        val iceCandidate = IceCandidate(sdpMid, sdpMLineIndex, sdp)
        peerConnection.addIceCandidate(iceCandidate)
    }

    /**
     * Only disables the track, and for video blanks its renderer. The track stays in its stream
     * and is not disposed. Kinds other than "audio" and "video", or an unknown stream, change
     * nothing.
     */
    override fun releaseTrack(track: Track) {
        mediaStreams.find {
            it.id() == track.streamId
        }?.apply {
            when (track.kind) {
                "audio" -> {
                    audioTracks?.find {
                        it.id() == track.id
                    }?.apply {
                        setEnabled(false)
                    }
                }
                "video" -> {
                    videoTracks?.find {
                        it.id() == track.id
                    }?.apply {
                        setEnabled(false)
                        // Only the first renderer bound to this track is cleared, even if several
                        // show it.
                        val videoTrackWithRender = videoTrackWithRenders.find {
                            it.videoTrack == this
                        }
                        videoTrackWithRender?.renderer?.clearImage()

                        // The camera stops if this was the last enabled local video track in use.
                        stopCaptureIfUnused()
                    }
                }
            }
        }
    }

    /**
     * The connection is removed from the list before it is disposed. Streams whose native object
     * is now gone are then pruned, and the camera stops if nothing local still needs it.
     */
    override fun closePeerConnection(id: String) {
        peerConnections.find {
            it.id() == id
        }.also {
            if (it != null) {
                peerConnections -= it
                it.dispose()
                removeEndedStreams()
                stopCaptureIfUnused()
            } else {
                FinAppTrace.d(TAG, "close peerConnection : $it")
            }
        }
    }

    override fun closeStream(streamId: String) {
    }

    /**
     * Returns null when videoPlayerId is blank. The renderer is mirrored and set up on the shared
     * EGL context, and detaching its view unregisters this video. If src names a registered stream
     * with tracks, every video track gets this renderer as a sink, and remote audio follows muted.
     * The video is registered either way.
     */
    override fun createVideo(webRTCVideoParams: WebRTCVideoParams): WebRTCVideo? {
        val videoPlayerId = webRTCVideoParams.videoPlayerId
        if (videoPlayerId.isNullOrBlank()) {
            return null
        }
        val remoteRenderer = DetachAwareSurfaceRenderer(context)
        remoteRenderer.setMirror(true)
        remoteRenderer.init(eglBase.eglBaseContext, null)

        val webRTCVideo = WebRTCVideo(webRTCVideoParams.videoPlayerId.orEmpty(), webRTCVideoParams, remoteRenderer)
        remoteRenderer.callback = object : DetachAwareSurfaceRenderer.DetachListener {
            override fun onDetached(render: DetachAwareSurfaceRenderer) {
                webRTCComponentManager.removeVideo(webRTCVideo)
            }
        }
        parseStreamId(webRTCVideoParams.src)?.takeIf {
            it.isNotBlank()
        }?.let { streamId ->
            getStreamTracks(streamId)?.takeIf {
                it.isNotEmpty()
            }?.let { tracks ->
                val muted = webRTCVideoParams.muted
                tracks.forEach {
                    if (it is VideoTrack) {
                        startCaptureIfLocal(it)
                        it.addSink(remoteRenderer)
                        videoTrackWithRenders += VideoTrackWithRender(it, remoteRenderer)
                    } else if (it is AudioTrack) {
                        if (isNotLocalAudioTrack(it)) {
                            // With muted != true, both null and false enable the track. Local
                            // audio tracks are never touched here.
                            it.setEnabled(muted != true)
                        }
                    }
                }
                // Reported only when the source stream exists and has tracks.
                webRTCComponentManager.onMediaInitialized(true)
            }
        }
        webRTCComponentManager.addVideo(webRTCVideo)
        return webRTCVideo
    }

    /**
     * True while the registered stream streamId is active (not disposed, some track live).
     */
    override fun isStreamActive(streamId: String): Boolean {
        return mediaStreams.find { it.id() == streamId }?.isActive() == true
    }

    /**
     * Renderer bindings and audio are released while the video is still registered. That is why
     * isEnabledRemoteAudioTrackNotInOtherComponent excludes it explicitly. Only after that is it
     * unregistered and its view detached.
     */
    override fun removeVideo(webRTCVideoId: String): Boolean {
        val video = webRTCComponentManager.findVideo(webRTCVideoId)
        if (video != null) {
            resetWebRTCVideo(video)
            webRTCComponentManager.removeVideo(video)
            video.surfaceView.removeFromParent()
            return true
        }
        return false
    }

    /**
     * Returns false when src yields no stream id. Otherwise it unbinds this view's renderer from
     * every track, blanks it, and may stop the camera. It then disables each enabled remote audio
     * track of the stream that no other video component plays.
     */
    fun resetWebRTCVideo(webRTCVideo: WebRTCVideo): Boolean {
        parseStreamId(webRTCVideo.params.src)?.takeIf {
            it.isNotBlank()
        }?.let { streamId ->
            FinAppTrace.d(TAG, "resetWebRTCVideo streamId:$streamId")
            // The view is cast to SurfaceViewRenderer; a view of any other type throws here.
            val renderer = webRTCVideo.surfaceView as SurfaceViewRenderer
            // RendererRemovalPredicate also removes the sink from each matching track as it drops
            // the binding.
            videoTrackWithRenders.removeAll(RendererRemovalPredicate(renderer))
            renderer.clearImage()
            stopCaptureIfUnused()

            mediaStreams.find {
                it.id() == streamId
            }?.audioTracks?.takeIf {
                it.isNotEmpty()
            }?.let { audioTracks ->
                audioTracks.forEach {
                    if (isEnabledRemoteAudioTrackNotInOtherComponent(it, webRTCVideo)) {
                        it.setEnabled(false)
                    }
                }
                // Reported whenever the stream has audio tracks, even if none of them was actually
                // disabled.
                webRTCComponentManager.onMediaInitialized(false)
            }
            return true
        }
        return false
    }

    override fun updateVideo(webRTCVideoParams: WebRTCVideoParams): WebRTCVideo? {
        val videoPlayerId = webRTCVideoParams.videoPlayerId
        if (videoPlayerId.isNullOrBlank()) {
            return null
        }
        val video = webRTCComponentManager.findVideo(videoPlayerId) ?: return null
        // The params object passed in is changed in place and becomes the stored params.
        if (webRTCVideoParams.muted == null) {
            webRTCVideoParams.muted = video.params.muted
        }
        if (webRTCVideoParams.src == null) {
            webRTCVideoParams.src = video.params.src
        }
        val newSrcStreamId = parseStreamId(webRTCVideoParams.src)
        if (!newSrcStreamId.isNullOrBlank()) {
            parseStreamId(video.params.src)?.takeIf {
                it.isNotBlank()
            }?.let { oldSrcStreamId ->
                if (newSrcStreamId != oldSrcStreamId) {
                    resetWebRTCVideo(video)
                }
            }

            getStreamTracks(newSrcStreamId)?.takeIf {
                it.isNotEmpty()
            }?.let { tracks ->
                val muted = webRTCVideoParams.muted
                val renderer = video.surfaceView as SurfaceViewRenderer
                tracks.forEach {
                    if (it is VideoTrack) {
                        val videoTrackWithRender = VideoTrackWithRender(it, renderer)
                        if (!videoTrackWithRenders.contains(videoTrackWithRender)) {
                            startCaptureIfLocal(it)
                            it.addSink(renderer)
                            videoTrackWithRenders += videoTrackWithRender
                        }

                    } else if (it is AudioTrack) {
                        if (isNotLocalAudioTrack(it)) {
                            it.setEnabled(muted != true)
                        }
                    }
                }
                webRTCComponentManager.onMediaInitialized(true)
            }
        } else {
            resetWebRTCVideo(video)
        }
        video.params = webRTCVideoParams
        return video
    }

    /**
     * Always returns a component. A missing audioPlayerId still gives a registered component with
     * an empty id. Only the remote audio tracks of the src stream are enabled or disabled, and no
     * renderer is involved.
     */
    override fun createAudio(webRTCAudioParams: WebRTCAudioParams): WebRTCAudio {
        val webRTCAudio = WebRTCAudio(webRTCAudioParams.audioPlayerId.orEmpty(), webRTCAudioParams)
        parseStreamId(webRTCAudioParams.src)?.takeIf {
            it.isNotBlank()
        }?.let { streamId ->
            getStreamTracks(streamId)?.takeIf {
                it.isNotEmpty()
            }?.let { mediaStreamTracks ->
                val muted = webRTCAudioParams.muted
                mediaStreamTracks.forEach {
                    if (it is AudioTrack) {
                        if (isNotLocalAudioTrack(it)) {
                            it.setEnabled(muted != true)
                        }
                    }
                }
                webRTCComponentManager.onMediaInitialized(true)
            }
        }
        webRTCComponentManager.addAudio(webRTCAudio)
        return webRTCAudio
    }

    /**
     * Unregistered before the reset, so the reset's check of other audio components no longer sees
     * this one.
     */
    override fun removeAudio(webRTCAudioId: String): Boolean {
        val audio = webRTCComponentManager.findAudio(webRTCAudioId)
        if (audio != null) {
            webRTCComponentManager.removeAudio(audio)
            resetWebRTCAudio(audio)
            return true
        }
        return false
    }

    /**
     * The audio counterpart of resetWebRTCVideo. It disables each enabled remote audio track of
     * the stream that no other audio component plays; video components are not consulted.
     */
    fun resetWebRTCAudio(webRTCAudio: WebRTCAudio): Boolean {
        parseStreamId(webRTCAudio.params.src)?.takeIf {
            it.isNotBlank()
        }?.let { streamId ->
            FinAppTrace.d(TAG, "resetWebRTCAudio streamId:$streamId")
            mediaStreams.find {
                it.id() == streamId
            }?.audioTracks?.takeIf {
                it.isNotEmpty()
            }?.apply {
                forEach {
                    if (isEnabledRemoteAudioTrackNotInOtherComponent(it, audio = webRTCAudio)) {
                        it.setEnabled(false)
                    }
                }
                webRTCComponentManager.onMediaInitialized(false)
            }
            return true
        }
        return false
    }

    /**
     * Applies the same inheritance and reset rules as updateVideo. Returns null for a blank id or
     * an unknown component.
     */
    override fun updateAudio(webRTCAudioParams: WebRTCAudioParams): WebRTCAudio? {
        val audioPlayerId = webRTCAudioParams.audioPlayerId
        if (audioPlayerId.isNullOrBlank()) {
            return null
        }
        val audio = webRTCComponentManager.findAudio(audioPlayerId)
        if (audio != null) {
            if (webRTCAudioParams.muted == null) {
                webRTCAudioParams.muted = audio.params.muted
            }
            if (webRTCAudioParams.src == null) {
                webRTCAudioParams.src = audio.params.src
            }
            val newSrcStreamId = parseStreamId(webRTCAudioParams.src)
            if (!newSrcStreamId.isNullOrBlank()) {
                parseStreamId(audio.params.src)?.takeIf {
                    it.isNotBlank()
                }?.let { oldSrcStreamId ->
                    if (newSrcStreamId != oldSrcStreamId) {
                        resetWebRTCAudio(audio)
                    }
                }

                getStreamTracks(newSrcStreamId)?.takeIf {
                    it.isNotEmpty()
                }?.let { mediaStreamTracks ->
                    val muted = webRTCAudioParams.muted
                    mediaStreamTracks.forEach {
                        if (it is AudioTrack) {
                            if (isNotLocalAudioTrack(it)) {
                                it.setEnabled(muted != true)
                            }
                        }
                    }
                    webRTCComponentManager.onMediaInitialized(true)
                }
            } else {
                resetWebRTCAudio(audio)
            }
            audio.params = webRTCAudioParams
            return audio
        }
        return null
    }

    /**
     * For example, connection "pc1" and stream "s1" give "pc1_s1"; this is the form sent to the
     * page in track events.
     */
    fun buildStreamId(peerConnection: PeerConnection, streamId: String): String {
        return "${peerConnection.id()}_$streamId"
    }

    fun parseStreamId(webrtcStreamId: String?): String? {
        return webrtcStreamId?.removePrefix("webrtc://")?.splitMediaStreamId()
    }

    fun String.splitMediaStreamId(): String {
        return substringAfter("_")
    }

    /**
     * Only tracks made by createLocalStream or cloneTrack count as local.
     */
    fun isLocalVideoTrack(videoTrack: VideoTrack): Boolean {
        return localVideoTrackIds.contains(videoTrack.id())
    }

    /**
     * A disposed track throws IllegalStateException from enabled(). Such a track counts as not
     * enabled instead of failing the whole check.
     */
    fun hasEnabledVideoTrack(): Boolean {
        return videoTrackWithRenders.any {
            try {
                isLocalVideoTrack(it.videoTrack) && it.videoTrack.enabled()
            } catch (e: IllegalStateException) {
                false
            }
        } || peerConnections.any { peerConnection ->
            peerConnection.senders.any { sender ->
                val track = sender.track()
                try {
                    track is VideoTrack && isLocalVideoTrack(track) && track.enabled()
                } catch (e: IllegalStateException) {
                    false
                }
            }
        }
    }

    fun isNotLocalAudioTrack(audioTrack: AudioTrack): Boolean {
        return localAudioTrackIds.contains(audioTrack.id()).not()
    }

    /**
     * Scans every registered stream, local ones included, but skips their local tracks.
     */
    override fun hasEnabledRemoteAudioTrack(): Boolean {
        return mediaStreams.any {
            it.audioTracks?.any {
                isNotLocalAudioTrack(it) && it.enabled()
            } ?: false
        }
    }

    /**
     * Returns false for local or disabled tracks. Otherwise it checks the other video components
     * when video is given, or else the other audio components, for one whose src stream holds this
     * exact track object. True means none does, so the caller may disable it. For example, with
     * two videos on one src, resetting one finds the other, the result is false, and the audio
     * keeps playing.
     */
    override fun isEnabledRemoteAudioTrackNotInOtherComponent(
        audioTrack: AudioTrack,
        video: WebRTCVideo?,
        audio: WebRTCAudio?
    ): Boolean {
        return if (isNotLocalAudioTrack(audioTrack) && audioTrack.enabled()) {
            // src 指向的流中是否包含该音频轨道
            fun isInStreamOf(src: String?): Boolean {
                val streamId = parseStreamId(src)
                if (!streamId.isNullOrBlank()) {
                    val track = mediaStreams.find {
                        it.id() == streamId
                    }?.audioTracks?.find {
                        it == audioTrack
                    }
                    if (track != null) {
                        return true
                    }
                }
                return false
            }
            val consumed = if (video != null) {
                webRTCComponentManager.videos.any { it != video && isInStreamOf(it.params.src) }
            } else {
                // Callers must pass audio whenever video is null, or this throws.
                val webRTCAudio = audio!!
                webRTCComponentManager.audios.any { it != webRTCAudio && isInStreamOf(it.params.src) }
            }
            FinAppTrace.d(TAG, "isEnabledRemoteAudioTrackNotInOtherComponent:${consumed.not()}")
            consumed.not()
        } else {
            FinAppTrace.d(TAG, "isEnabledRemoteAudioTrackNotInOtherComponent:false")
            false
        }
    }

    fun reportInitialState(peerConnection: PeerConnection) {
        reportConnectionState(peerConnection)
    }

    /**
     * Emits signalingstatechange carrying the state string. A null connection, from a callback
     * that fired before assignment, is dropped.
     */
    fun reportSignalingState(
        peerConnection: PeerConnection?,
        signalingState: PeerConnection.SignalingState?
    ) {
        peerConnection?.let { peerConnection ->
            emitEvent(
                peerConnection.id(),
                "signalingstatechange",
                JSONObject().apply {
                    put("signalingState", signalingState?.stringValue())
                }
            )
        }
    }

    fun reportIceConnectionState(
        peerConnection: PeerConnection?,
        iceConnectionState: PeerConnection.IceConnectionState?
    ) {
        peerConnection?.let { peerConnection ->
            emitEvent(
                peerConnection.id(),
                "iceconnectionstatechange",
                JSONObject().apply {
                    // A null state is sent as a null value. The timestamp is the wall-clock time
                    // in milliseconds when the event is built.
                    put("iceConnectionState", iceConnectionState?.stringValue())
                    put("timeStamp", System.currentTimeMillis())
                }
            )
        }
    }

    /**
     * Fills only serverUrl, the candidate sdp, sdpMid and sdpMLineIndex. The other fields stay
     * null, and Gson leaves them out of the JSON by default.
     */
    fun reportIceCandidate(
        peerConnection: PeerConnection?,
        iceCandidate: IceCandidate?
    ) {
        if (peerConnection != null && iceCandidate != null) {
            val params = IceCandidateParams(
                iceCandidate.serverUrl,
                iceCandidate.sdp,
                null,
                null,
                null,
                null,
                null,
                null,
                iceCandidate.sdpMid,
                iceCandidate.sdpMLineIndex,
                null,
                null,
                null
            )
            emitEvent(
                peerConnection.id(),
                "icecandidate",
                JSONObject().apply {
                    put("candidate", JSONObject(gson.toJson(params)))
                }
            )
        }
    }

    /**
     * Runs on the library's thread. It first queues RemoveStreamTask, which unregisters the stream
     * and emits "removestream". It then queues a block that removes the stream from every other
     * connection, drops video components showing it, and tries the removal again. Because the
     * looper runs posts in order, the task runs first.
     */
    fun reportStreamRemoved(
        peerConnection: PeerConnection?,
        mediaStream: MediaStream?
    ) {
        if (peerConnection != null && mediaStream != null) {
            onRemoveStream(peerConnection, mediaStream, peerConnection.id())
            handler.post {
                peerConnections.forEach {
                    if (it != peerConnection) {
                        it.removeStream(mediaStream)
                        reportConnectionState(it)
                    }
                }
                // Components are matched by the built "<connection>_<stream>" id, the same form
                // that track events report.
                webRTCComponentManager.removeVideosBySrc(
                    buildStreamId(peerConnection, mediaStream.getId())
                )
                if (mediaStreams.remove(mediaStream)) {
                    FinAppTrace.d(TAG, "onRemoveStream remove media stream $mediaStream")
                }
            }
        }
    }

    fun reportNegotiationNeeded(
        peerConnection: PeerConnection?
    ) {
        peerConnection?.let { peerConnection ->
            emitEvent(
                peerConnection.id(), "negotiationneeded", null
            )
        }
    }

    /**
     * AddTracksTask is queued first, so the streams are registered and the "track" event sent
     * before this block runs. The block enables every track of the new streams and re-attaches
     * renderers already bound to a video track (compared by identity). It then resyncs the
     * matching video component.
     */
    fun reportTrackAdded(
        peerConnection: PeerConnection?,
        mediaStreams: Array<out MediaStream>?
    ) {
        if (peerConnection != null && !mediaStreams.isNullOrEmpty()) {
            onAddTracks(peerConnection, mediaStreams)
            handler.post {
                // Every remote video and audio track is enabled here, whatever muted setting a
                // component holds.
                mediaStreams.forEach { mediaStream ->
                    mediaStream.videoTracks.forEach { videoTrack ->
                        videoTrack.setEnabled(true)
                        val videoWithRenders = videoTrackWithRenders.filter {
                            it.videoTrack === videoTrack
                        }
                        if (videoWithRenders.isNotEmpty()) {
                            videoWithRenders.forEach {
                                videoTrack.addSink(it.renderer)
                                with(webRTCComponentManager) {
                                    videos.find { video -> video.surfaceView === it.renderer }?.let { video ->
                                        FinAppTrace.d(TAG, "onAddTrack syncToRender for $video")
                                        syncToRender(video, it.renderer)
                                    }
                                }
                            }
                        }
                    }
                    mediaStream.audioTracks.forEach {
                        it.setEnabled(true)
                    }
                }
            }
        }
    }

    fun reportTransceiver(
        peerConnection: PeerConnection?,
        rtpTransceiver: RtpTransceiver?
    ) {
    }

    /**
     * A snapshot of every state, sent as "update". The current and the plain description slots
     * both receive the same localDescription and remoteDescription values.
     */
    fun reportConnectionState(peerConnection: PeerConnection?) {
        if (peerConnection == null) {
            return
        }
        val connectionState = peerConnection.connectionState().stringValue()
        val currentLocalDescription = peerConnection.localDescription
        val currentRemoteDescription = peerConnection.remoteDescription
        val iceConnectionState = peerConnection.iceConnectionState().stringValue()
        val iceGatheringState = peerConnection.iceGatheringState().stringValue()
        val localDescription = peerConnection.localDescription
        val remoteDescription = peerConnection.remoteDescription
        val signalingState = peerConnection.signalingState()
        val peerConnectionParams = PeerConnectionParams(
            null,
            connectionState,
            currentLocalDescription,
            currentRemoteDescription,
            iceConnectionState,
            iceGatheringState,
            localDescription,
            null,
            null,
            null,
            remoteDescription,
            null,
            signalingState.stringValue()
        )
        val jsonObject = peerConnectionParams.toJsonObject()
        emitEvent(peerConnection.id(), "update", jsonObject)
    }

    /**
     * All of the work runs later on the main thread. If the connection is known, every registered
     * stream that is not active resets the video and audio components whose src resolves to its
     * id. The connection is handed to the manager only if isActive() holds. The event is forwarded
     * in every case, even for an unknown or closed id.
     */
    fun emitEvent(id: String, type: String, detail: Any?) {
        handler.post {
            peerConnections.find {
                it.id() == id
            }?.apply {
                mediaStreams.toTypedArray().forEach {
                    // parseStreamId is also applied to raw ids. A raw id with no underscore comes
                    // back unchanged, so it can match a component's parsed src.
                    val remoteStreamId = parseStreamId(it.id())
                    webRTCComponentManager.videos.forEach { video ->
                        val localStreamId = parseStreamId(video.params.src)
                        if (!localStreamId.isNullOrBlank() && !remoteStreamId.isNullOrBlank() && localStreamId == remoteStreamId) {
                            if (!it.isActive()) {
                                FinAppTrace.d(TAG, "video for $localStreamId is inactive, reset $localStreamId")
                                resetWebRTCVideo(video)
                            }
                        }
                    }
                    webRTCComponentManager.audios.forEach { audio ->
                        val localStreamId = parseStreamId(audio.params.src)
                        if (!localStreamId.isNullOrBlank() && !remoteStreamId.isNullOrBlank() && localStreamId == remoteStreamId) {
                            if (!it.isActive()) {
                                FinAppTrace.d(TAG, "audio for $localStreamId is inactive, reset $localStreamId")
                                resetWebRTCAudio(audio)
                            }
                        }
                    }
                }
            }?.takeIf {
                it.isActive()
            }?.also {
                webRTCComponentManager.handle(it)
            } ?: kotlin.run {
                FinAppTrace.d(TAG, "close cause to send event with peerConnection $id")
            }

            webRTCComponentManager.emitEvent(id, type, detail)
        }
    }

    /**
     * getId() on a disposed native stream throws IllegalStateException. Such entries are dropped
     * and readable ones are kept.
     */
    fun removeEndedStreams() {
        // 移除已被释放、无法再访问的流
        mediaStreams.removeAll { mediaStream ->
            try {
                mediaStream.getId()
                false
            } catch (e: IllegalStateException) {
                true
            }
        }
    }

    /**
     * Sinks are removed at once, but renderer release is posted to the main thread. Connections
     * are disposed before streams, and the capturer before its source and helper. The EGL base and
     * then the factory go last, because everything above was built on them.
     */
    override fun onDestroy() {
        videoTrackWithRenders.forEach { videoTrackWithRender ->
            with(videoTrackWithRender) {
                videoTrack.removeSink(renderer)
                handler.post(Runnable { renderer.release() })
            }
        }
        peerConnections.forEach { peerConnection ->
            peerConnection.dispose()
        }
        peerConnections.clear()

        mediaStreams.forEach { it.dispose() }
        mediaStreams.clear()

        cameraCapturer?.dispose()
        cameraCapturer = null

        videoSource?.dispose()
        videoSource = null

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        videoTrackWithRenders.clear()

        audioSource?.dispose()
        audioSource = null

        eglBase.release()

        peerConnectionFactory.dispose()
        FinAppTrace.e("WebRTCClient", "onDestroy end")
    }

    /**
     * Posts PostEventTask, which calls custom_event_onRTCPeerConnection on the host. This needs
     * context to be a FinAppHomeActivity.
     */
    @Suppress("unused")
    fun sendEvent(id: String, data: Any?, type: String) {
        handler.post(PostEventTask(this, id, data, type))
    }

    @Suppress("unused")
    fun registerVideoTrack(videoTrack: VideoTrack, renderer: SurfaceViewRenderer) {
        videoTrackWithRenders.add(VideoTrackWithRender(videoTrack, renderer))
    }

    @Suppress("unused")
    fun unregisterVideoTrack(videoTrack: VideoTrack, renderer: SurfaceViewRenderer) {
        videoTrackWithRenders.removeAll(RendererRemovalPredicate(renderer))
    }

    /**
     * Logs the ids that are still readable, then queues AddTracksTask on the main thread.
     */
    private fun onAddTracks(connection: PeerConnection, mediaStreams: Array<out MediaStream>) {
        FinAppTrace.d(
            "WebRTCClient",
            "onAddTrack mediaStreams=${mediaStreams.map { it.idNotDisposed }}"
        )
        handler.post(AddTracksTask(this, mediaStreams, connection))
    }

    private fun onRemoveStream(connection: PeerConnection, mediaStream: MediaStream, id: String) {
        FinAppTrace.d(
            "WebRTCClient",
            "onRemoveStream id=${id} streamId=${mediaStream} state=${mediaStream.id}"
        )
        handler.post(RemoveStreamTask(this, mediaStream, connection))
    }

    /**
     * Success hands back the description that was applied. Every outcome is posted to the main
     * thread: -5 for a set failure and -4 for a create failure.
     */
    class LocalSdpObserver(
        private val client: WebRTCClient,
        private val callback: FinCallback<SessionDescription>,
        private val description: SessionDescription
    ) : SdpObserver {
        override fun onSetSuccess() {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onSetSuccess")
            client.handler.post(Runnable {
                callback.onSuccess(description)
            })
        }

        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onCreateSuccess : ${sessionDescription}")
        }

        override fun onSetFailure(error: String?) {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onSetFailure ${error}")
            client.handler.post(Runnable {
                callback.onError(-5, error)
            })
        }

        override fun onCreateFailure(error: String?) {
            FinAppTrace.d("WebRTCClient", "setLocalDescription onCreateFailure ${error}")
            client.handler.post(Runnable {
                callback.onError(-4, error)
            })
        }
    }


    /**
     * Success returns the applied description, a set failure gives -4 and a create failure -3, all
     * posted to the main thread through the given client's handler.
     */
    inner class RemoteSdpObserver(
        private val client: WebRTCClient,
        private val description: SessionDescription,
        private val callback: FinCallback<SessionDescription>
    ) : SdpObserver {

        override fun onSetSuccess() {
            FinAppTrace.d("WebRTCClient", "setRemoteDescription onSetSuccess")
            client.handler.post(Runnable {
                callback.onSuccess(description)
            })
        }

        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
            FinAppTrace.d(
                "WebRTCClient",
                "setRemoteDescription onCreateSuccess : ${sessionDescription === description}"
            )
        }

        override fun onSetFailure(error: String?) {
            FinAppTrace.d("WebRTCClient", "setRemoteDescription onSetFailure ${error}")
            client.handler.post(Runnable {
                callback.onError(-4, error)
            })
        }

        override fun onCreateFailure(error: String?) {
            FinAppTrace.d("WebRTCClient", "setRemoteDescription onCreateFailure ${error}")
            client.handler.post(Runnable {
                callback.onError(-3, error)
            })
        }
    }

    /**
     * Sends JSON with id, data and type. context is cast to FinAppHomeActivity, and any other
     * context throws ClassCastException when the task runs.
     */
    internal class PostEventTask(
        private val client: WebRTCClient,
        private val id: String,
        private val data: Any?,
        private val type: String
    ) : Runnable {

        override fun run() {
            (client.context as FinAppHomeActivity).serviceSubscribeCallbackHandler(
                "custom_event_onRTCPeerConnection",
                JSONObject().put("id", id).put("data", data).put("type", type).toString(),
                0,
                EventResultCallback(this)
            )
        }

        internal class EventResultCallback(
            private val task: PostEventTask
        ) : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                FinAppTrace.d("WebRTCClient", "onRTCPeerConnection ${task.id}, ${task.type} ${task.data?.toString()}: ${value}")
            }
        }
    }

    /**
     * Prunes unreadable streams, removes registered entries that share an id with an incoming
     * stream, and then adds each readable incoming stream. This keeps one entry per id, holding
     * the newest object. The built ids go out in a "track" event.
     */
    internal class AddTracksTask(
        private val client: WebRTCClient,
        private val streams: Array<out MediaStream>,
        private val connection: PeerConnection
    ) : Runnable {

        override fun run() {
            client.removeEndedStreams()

            // Removing before adding ensures a stream that arrives again replaces its old entry
            // and does not appear twice.
            client.mediaStreams.removeAll(StreamContainsPredicate(this))

            val postBody = JSONObject()
            val arrays = JSONArray()
            streams.forEach {
                val streamId = it.idNotDisposed
                if (streamId == null) {
                    FinAppTrace.d(
                        "WebRTCClient",
                        "onAddTrack mediaStream disposed:${it.hashCode()}"
                    )
                } else {
                    client.mediaStreams.add(it)
                    arrays.put(JSONObject().put("streamId", client.buildStreamId(connection, streamId)))
                }
            }
            postBody.put("streams", arrays)
            client.emitEvent(id(connection), "track", postBody)
        }

        /**
         * Matches a registered stream when its readable id equals the readable id of any incoming
         * stream.
         */
        internal class StreamContainsPredicate(
            private val task: AddTracksTask
        ) : Function1<MediaStream, Boolean> {

            override fun invoke(mediaStream: MediaStream): Boolean {
                return task.streams.any { it.idNotDisposed == mediaStream.idNotDisposed }
            }
        }
    }

    /**
     * As a side effect, this detaches the renderer from the track of each pair it matches. A
     * removeAll with it therefore both unregisters the pair and stops rendering.
     */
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

    /**
     * Matches streams whose id can no longer be read, logging each one it matches.
     */
    internal object DisposedStreamPredicate : Function1<MediaStream, Boolean> {
        override fun invoke(mediaStream: MediaStream): Boolean {
            if (mediaStream.idNotDisposed == null) {
                FinAppTrace.d(
                    "WebRTCClient",
                    "removeDisposedMediaStream mediaStream:${mediaStream.hashCode()}"
                )
                return true
            }
            return false
        }
    }

    /**
     * Queued before the main-thread block of reportStreamRemoved, so the stream is unregistered
     * and "removestream" is emitted before the other connections drop it.
     */
    internal class RemoveStreamTask(
        private val client: WebRTCClient,
        private val stream: MediaStream,
        private val connection: PeerConnection
    ) : Runnable {

        override fun run() {
            client.removeEndedStreams()
            client.mediaStreams.removeAll(SameStreamPredicate(this))
            client.emitEvent(id(connection), "removestream", null)
        }

        internal class SameStreamPredicate(
            private val task: RemoveStreamTask
        ) : Function1<MediaStream, Boolean> {

            override fun invoke(mediaStream: MediaStream): Boolean {
                return mediaStream.idNotDisposed == task.stream.idNotDisposed
            }
        }
    }

    companion object {
        private const val TAG = "WebRTCClient"
    }

}
