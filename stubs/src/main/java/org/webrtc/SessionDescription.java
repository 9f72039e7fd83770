// Stand-in for org.webrtc.SessionDescription (JSEP description, not rebuilt): a type and SDP text.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Shows only the type and text length, such as "[offer 120 chars]"; the library class does not
     * override toString.
     */
    @Override
    public String toString() {
        return "[" + type.canonicalForm() + " " + (description == null ? 0 : description.length()) + " chars]";
    }
}
