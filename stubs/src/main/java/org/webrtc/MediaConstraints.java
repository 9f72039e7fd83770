// Stand-in for org.webrtc.MediaConstraints (native constraint lists, not rebuilt): mandatory and
// optional key/value pairs, read by the PeerConnection stand-in when it writes an SDP.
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

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** True when a mandatory, else an optional, pair has this key and the value "true". */
    boolean isTrue(String key) {
        for (List<KeyValuePair> list : java.util.Arrays.asList(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) {
                    return "true".equals(pair.getValue());
                }
            }
        }
        return false;
    }
}
