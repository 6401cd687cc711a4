/*
 * Plain data for one ad: video and cover URLs, playback position in seconds, the seconds at which
 * track nodes fire, and tracking URLs grouped by event name, which AdTracker looks up when
 * reporting.
 */
package com.wellatro.ad.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdData {

    public String videoUrl;
    public String coverImageUrl;
    // 秒
    public int playPosition;
    public int videoDuration;
    // 毫秒
    public long loadingTime;
    public List<TrackNode> trackNodes;
    public Object playerExtra;
    // 各事件的监测链接, 如 "video_start", "sN"
    public Map<String, List<String>> trackingUrls = new HashMap<>();

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public static class TrackNode {
        public int seconds;

        public TrackNode(int seconds) {
            this.seconds = seconds;
        }
    }
}
