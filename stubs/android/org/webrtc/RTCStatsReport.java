/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
