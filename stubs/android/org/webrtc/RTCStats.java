/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.members = members;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
