// Stand-in for org.webrtc.PeerConnection (native JSEP peer connection and ICE agent, not rebuilt).
// Kept in memory: senders, descriptions and states. createOffer/createAnswer write an SDP from the
// senders and constraints; descriptions follow the JSEP signalling states; a remote description's
// a=msid lines give remote streams and tracks (onAddTrack); a local description gathers loopback
// host ICE candidates; ICE connects once both sides are stable and a remote candidate is added.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** No server is asked: candidates are loopback host candidates. */
    public static class IceServer {
        /**
         * The uri is ignored in this stub, unlike WebRTC, whose builder keeps it as the server's
         * URL list.
         */
        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            /**
             * setUsername and setPassword drop their arguments in this stub, whereas WebRTC's
             * builder stores them for the server.
             */
            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * The server list is ignored in this stub, so no STUN or TURN server is ever asked; WebRTC
         * keeps it in the configuration's iceServers field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    /** One m-section: media kind, media id, direction and its a=msid "stream track" pairs. */
    private static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        final List<String[]> msids = new ArrayList<>();

        Section(String kind, String mid, String direction) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
        }

        boolean sends() {
            return direction.equals("sendrecv") || direction.equals("sendonly");
        }

        boolean receives() {
            return direction.equals("sendrecv") || direction.equals("recvonly");
        }
    }

    private static int nextPort = 50000;

    private final Observer observer;
    private final boolean h264;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 4);
    private final String icePwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    private final long sessionId = Math.abs(UUID.randomUUID().getMostSignificantBits() >> 2);
    private final int port = nextPort++;
    private int sdpVersion = 1;

    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new LinkedHashMap<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private List<Section> remoteSections = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private boolean closed;
    private boolean disposed;

    PeerConnection(Observer observer, boolean h264) {
        this.observer = observer;
        this.h264 = h264;
    }

    private void checkPeerConnectionExists() {
        if (disposed) {
            throw new IllegalStateException("PeerConnection has been disposed.");
        }
    }

    public SessionDescription getLocalDescription() {
        checkPeerConnectionExists();
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        checkPeerConnectionExists();
        return remoteDescription;
    }

    public SignalingState signalingState() {
        checkPeerConnectionExists();
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        checkPeerConnectionExists();
        return iceConnectionState;
    }

    public PeerConnectionState connectionState() {
        checkPeerConnectionExists();
        return connectionState;
    }

    public IceGatheringState iceGatheringState() {
        checkPeerConnectionExists();
        return iceGatheringState;
    }

    public List<RtpSender> getSenders() {
        checkPeerConnectionExists();
        return new ArrayList<>(senders);
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        checkPeerConnectionExists();
        if (track == null || streamIds == null) {
            throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        }
        for (RtpSender sender : senders) {
            if (sender.track() == track) {
                throw new IllegalStateException("C++ addTrack failed: the track is already sent.");
            }
        }
        if (closed) {
            throw new IllegalStateException("C++ addTrack failed: the PeerConnection is closed.");
        }
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        negotiationNeeded();
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        checkPeerConnectionExists();
        if (closed || sender == null || !senders.remove(sender)) {
            return false;
        }
        negotiationNeeded();
        return true;
    }

    /** Stops sending every track of the stream. */
    public void removeStream(MediaStream stream) {
        checkPeerConnectionExists();
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        if (senders.removeIf(sender -> tracks.contains(sender.track()))) {
            negotiationNeeded();
        }
    }

    private void negotiationNeeded() {
        if (!closed && signalingState == SignalingState.STABLE) {
            observer.onRenegotiationNeeded();
        }
    }

    /**
     * The description reaches sdpObserver synchronously on the caller's thread in this stub,
     * whereas WebRTC answers asynchronously on its signalling thread; the same holds for
     * createAnswer and both set calls.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkPeerConnectionExists();
        if (closed) {
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            return;
        }
        List<Section> sections = new ArrayList<>();
        Set<String> kinds = new HashSet<>();
        for (RtpSender sender : senders) {
            sections.add(sendingSection(sender, String.valueOf(sections.size()), "sendrecv"));
            kinds.add(sender.track().kind());
        }
        for (String kind : new String[]{"audio", "video"}) {
            String key = "OfferToReceive" + kind.substring(0, 1).toUpperCase(Locale.US) + kind.substring(1);
            if (!kinds.contains(kind) && constraints != null && constraints.isTrue(key)) {
                sections.add(new Section(kind, String.valueOf(sections.size()), "recvonly"));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(SessionDescription.Type.OFFER, sections)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        checkPeerConnectionExists();
        if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER
                || (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER)) {
            sdpObserver.onCreateFailure("CreateAnswer failed because remote_description is not an offer (state " + stateName(signalingState) + ").");
            return;
        }
        List<RtpSender> unused = new ArrayList<>(senders);
        List<Section> sections = new ArrayList<>();
        for (Section offered : remoteSections) {
            RtpSender sender = null;
            for (RtpSender candidate : unused) {
                if (candidate.track().kind().equals(offered.kind)) {
                    sender = candidate;
                    break;
                }
            }
            if (sender != null && offered.receives()) {
                unused.remove(sender);
                sections.add(sendingSection(sender, offered.mid, offered.sends() ? "sendrecv" : "sendonly"));
            } else {
                sections.add(new Section(offered.kind, offered.mid, offered.sends() ? "recvonly" : "inactive"));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(SessionDescription.Type.ANSWER, sections)));
    }

    private static Section sendingSection(RtpSender sender, String mid, String direction) {
        Section section = new Section(sender.track().kind(), mid, direction);
        for (String streamId : sender.streamIds.isEmpty() ? java.util.Collections.singletonList("-") : sender.streamIds) {
            section.msids.add(new String[]{streamId, sender.id()});
        }
        return section;
    }

    private String write(SessionDescription.Type type, List<Section> sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        sdp.append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        Set<String> streamIds = new LinkedHashSet<>();
        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
                for (String[] msid : section.msids) {
                    streamIds.add(msid[0]);
                }
            }
            sdp.append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (String streamId : streamIds) {
            sdp.append(' ').append(streamId);
        }
        sdp.append("\r\n");
        for (Section section : sections) {
            boolean audio = section.kind.equals("audio");
            // Codecs are fixed here (Opus 111, VP8 96, H264 102) and no fingerprint, ssrc or
            // candidate lines are written, unlike WebRTC, which lists its factories' codecs and a
            // DTLS fingerprint.
            sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(audio ? "111" : h264 ? "96 102" : "96").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\n");
            sdp.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n");
            sdp.append("a=setup:").append(type == SessionDescription.Type.OFFER ? "actpass" : "active").append("\r\n");
            sdp.append("a=mid:").append(section.mid).append("\r\n");
            sdp.append("a=").append(section.direction).append("\r\n");
            for (String[] msid : section.msids) {
                sdp.append("a=msid:").append(msid[0]).append(' ').append(msid[1]).append("\r\n");
            }
            sdp.append("a=rtcp-mux\r\n");
            sdp.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
            if (!audio && h264) {
                sdp.append("a=rtpmap:102 H264/90000\r\n");
            }
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.startsWith("v=0")) {
            throw new IllegalArgumentException("SessionDescription is NULL or does not start with v=0.");
        }
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section(line.substring(2).split(" ")[0], String.valueOf(sections.size()), "sendrecv");
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring(6);
            } else if (line.startsWith("a=msid:")) {
                String[] parts = line.substring(7).split(" ");
                current.msids.add(new String[]{parts[0], parts.length > 1 ? parts[1] : parts[0] + "-" + current.kind});
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                current.direction = line.substring(2);
            }
        }
        return sections;
    }

    private static String stateName(SignalingState state) {
        return state.name().toLowerCase(Locale.US).replace('_', '-');
    }

    /** The JSEP state a description of this type leads to, or null when it may not be set now. */
    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        boolean offer = type == SessionDescription.Type.OFFER;
        boolean answer = type == SessionDescription.Type.ANSWER;
        switch (signalingState) {
            case STABLE:
                return offer ? (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER) : null;
            case HAVE_LOCAL_OFFER:
                if (local) {
                    return offer ? SignalingState.HAVE_LOCAL_OFFER : null;
                }
                return offer ? null : answer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_PRANSWER;
            case HAVE_REMOTE_OFFER:
                if (!local) {
                    return offer ? SignalingState.HAVE_REMOTE_OFFER : null;
                }
                return offer ? null : answer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_PRANSWER;
            case HAVE_LOCAL_PRANSWER:
                return local && !offer ? (answer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_PRANSWER) : null;
            case HAVE_REMOTE_PRANSWER:
                return !local && !offer ? (answer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_PRANSWER) : null;
            default:
                return null;
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = apply(true, sdp);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        gatherCandidates();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = apply(false, sdp);
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }
        sdpObserver.onSetSuccess();
        updateConnection();
    }

    private String apply(boolean local, SessionDescription sdp) {
        checkPeerConnectionExists();
        String failed = "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm() + " sdp: ";
        SignalingState next = closed ? null : nextState(local, sdp.type);
        if (next == null) {
            return failed + "Called in wrong state: " + stateName(signalingState);
        }
        List<Section> sections;
        try {
            sections = parse(sdp.description);
        } catch (IllegalArgumentException e) {
            return failed + e.getMessage();
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
            remoteSections = sections;
        }
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        if (!local) {
            updateRemoteTracks(sections);
        }
        return null;
    }

    /** New a=msid tracks of sending sections become remote tracks; tracks no longer sent end and leave their stream. */
    private void updateRemoteTracks(List<Section> sections) {
        Set<String> sent = new HashSet<>();
        for (Section section : sections) {
            if (!section.sends()) {
                continue;
            }
            for (String[] msid : section.msids) {
                String key = msid[0] + " " + msid[1];
                sent.add(key);
                if (remoteTracks.containsKey(key)) {
                    continue;
                }
                // As the W3C spec has it, a remote track gets its own id; the a=msid track id is not kept.
                String trackId = UUID.randomUUID().toString();
                MediaStreamTrack track = section.kind.equals("audio") ? new AudioTrack(trackId) : new VideoTrack(trackId);
                remoteTracks.put(key, track);
                MediaStream stream = remoteStreams.get(msid[0]);
                boolean newStream = stream == null;
                if (newStream) {
                    stream = new MediaStream(msid[0]);
                    remoteStreams.put(msid[0], stream);
                }
                if (track instanceof AudioTrack) {
                    stream.addTrack((AudioTrack) track);
                } else {
                    stream.addTrack((VideoTrack) track);
                }
                if (newStream) {
                    observer.onAddStream(stream);
                }
                observer.onAddTrack(new RtpReceiver(), new MediaStream[]{stream});
                observer.onTrack(new RtpTransceiver());
            }
        }
        for (Iterator<Map.Entry<String, MediaStreamTrack>> it = remoteTracks.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, MediaStreamTrack> entry = it.next();
            if (sent.contains(entry.getKey())) {
                continue;
            }
            it.remove();
            String streamId = entry.getKey().substring(0, entry.getKey().indexOf(' '));
            MediaStream stream = remoteStreams.get(streamId);
            MediaStreamTrack track = entry.getValue();
            track.end();
            if (track instanceof AudioTrack) {
                stream.removeTrack((AudioTrack) track);
            } else {
                stream.removeTrack((VideoTrack) track);
            }
            if (stream.audioTracks.isEmpty() && stream.videoTracks.isEmpty()) {
                remoteStreams.remove(streamId);
                observer.onRemoveStream(stream);
            }
        }
    }

    /** Once, when a local description with media is set: one loopback host candidate per m-section. */
    private void gatherCandidates() {
        List<Section> sections = parse(localDescription.description);
        if (iceGatheringState != IceGatheringState.NEW || sections.isEmpty()) {
            return;
        }
        setGathering(IceGatheringState.GATHERING);
        for (int i = 0; i < sections.size(); i++) {
            observer.onIceCandidate(new IceCandidate(sections.get(i).mid, i,
                    "candidate:" + Math.abs(ufrag.hashCode()) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
        }
        setGathering(IceGatheringState.COMPLETE);
        updateConnection();
    }

    private void setGathering(IceGatheringState state) {
        iceGatheringState = state;
        observer.onIceGatheringChange(state);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        checkPeerConnectionExists();
        if (closed || remoteDescription == null || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        boolean known = false;
        for (int i = 0; i < remoteSections.size(); i++) {
            known |= remoteSections.get(i).mid.equals(candidate.sdpMid) || (candidate.sdpMid.isEmpty() && i == candidate.sdpMLineIndex);
        }
        if (!known) {
            return false;
        }
        remoteCandidates.add(candidate.sdp);
        updateConnection();
        return true;
    }

    /** ICE checks run, and succeed over loopback, once signalling is stable, gathering is done and a remote candidate is known. */
    private void updateConnection() {
        if (closed || iceConnectionState != IceConnectionState.NEW || signalingState != SignalingState.STABLE
                || remoteDescription == null || iceGatheringState != IceGatheringState.COMPLETE || remoteCandidates.isEmpty()) {
            return;
        }
        // Both states jump to connected with no connectivity checks sent, unlike WebRTC, which
        // runs STUN checks between candidate pairs and may fail or disconnect.
        setIce(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        setIce(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
    }

    private void setIce(IceConnectionState ice, PeerConnectionState connection) {
        iceConnectionState = ice;
        observer.onIceConnectionChange(ice);
        observer.onStandardizedIceConnectionChange(ice);
        connectionState = connection;
        observer.onConnectionChange(connection);
    }

    /**
     * Private in this stub, so callers cannot close without disposing; WebRTC's
     * PeerConnection.close() is public.
     */
    private void close() {
        checkPeerConnectionExists();
        if (closed) {
            return;
        }
        closed = true;
        signalingState = SignalingState.CLOSED;
        observer.onSignalingChange(SignalingState.CLOSED);
        setIce(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
        for (MediaStreamTrack track : remoteTracks.values()) {
            track.end();
        }
    }

    /**
     * Only the sender list is cleared here; WebRTC's dispose also disposes its senders, receivers
     * and transceivers and frees the native connection.
     */
    public void dispose() {
        close();
        senders.clear();
        disposed = true;
    }
}
