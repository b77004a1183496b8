/* Stand-in for a Google Analytics tracker: it keeps the hits it is sent, with the screen name. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String tracking_id;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screen_name;

    Tracker(String tracking_id) {
        this.tracking_id = tracking_id;
    }

    public void setScreenName(String screenName) {
        screen_name = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", tracking_id);
        hit.put("&cd", screen_name);
        hits.add(hit);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
