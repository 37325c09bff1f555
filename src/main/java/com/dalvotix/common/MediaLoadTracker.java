/*
 * Process-wide timer keyed by url: onLoadStart records the uptime clock, and onLoadFinish removes
 * that entry and logs the elapsed milliseconds as a media_load event.
 */
package com.dalvotix.common;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long a media url takes from the start of loading until it can play.
 */
public class MediaLoadTracker {

    private static final MediaLoadTracker INSTANCE = new MediaLoadTracker();

    private final Map<String, Long> startTimes = new HashMap<>();

    public static MediaLoadTracker getInstance() {
        return INSTANCE;
    }

    public void onLoadStart(String url) {
        // elapsedRealtime is monotonic, so a wall-clock change during loading cannot skew the
        // result; a second start for the same url replaces the earlier time.
        startTimes.put(url, SystemClock.elapsedRealtime());
    }

    /**
     * A finish with no start reports nothing.
     */
    public void onLoadFinish(String url) {
        Long start = startTimes.remove(url);
        if (start != null) {
            // Example: started at 10000 and finished at 10350 logs "media_load time_ms=350".
            EventLogger.log("media_load", "time_ms", String.valueOf(SystemClock.elapsedRealtime() - start));
        }
    }
}
