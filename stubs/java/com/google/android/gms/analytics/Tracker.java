// Stand-in for Google Analytics' tracker (not served by the registry): keeps the screen name set
// on it and the last hit handed to send; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    final int configResId;
    String screenName;
    Map<String, String> lastHit = new HashMap<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        lastHit = new HashMap<>(hit);
    }
}
