// Stand-in for org.webrtc.MediaConstraints (native constraint lists, not rebuilt): mandatory
// key/value pairs, read by the PeerConnection stand-in when it writes an SDP.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** True when a mandatory pair has this key and the value "true". */
    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key.equals(key)) {
                return "true".equals(pair.value);
            }
        }
        return false;
    }
}
