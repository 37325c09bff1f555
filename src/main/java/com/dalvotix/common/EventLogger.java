/*
 * Writes analytics events to the debug log under the tag EventLogger, the class's simple name.
 */
package com.dalvotix.common;

import com.singplus.songengine.utils.LogUtils;

/**
 * The analytics service is not part of this app: each event is written as one log line.
 */
public class EventLogger {

    private static final String TAG = EventLogger.class.getSimpleName();

    public static void log(String event) {
        LogUtils.debug(TAG, event);
    }

    public static void log(String event, String key, String value) {
        // The keyed form logs the event, a space, then key=value, e.g. "join_touch
        // location=private_letter".
        LogUtils.debug(TAG, event + " " + key + "=" + value);
    }
}
