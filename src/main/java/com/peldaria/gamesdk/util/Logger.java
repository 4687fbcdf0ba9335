/*
 * Gates debug logging and simple elapsed-time measurement behind the mutable DEBUG flag.
 * startTimer records an uptime timestamp for each tag. A later endTimer or logElapsedTime call
 * logs the time elapsed under that tag and removes the entry, so each start pairs with one end.
 */
package com.peldaria.gamesdk.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Logger {
    public static boolean DEBUG = false;
    private static final String TAG = "KKLogUtil";
    /**
     * Created on the first startTimer call; a second start on the same tag overwrites the earlier
     * timestamp.
     */
    private static Map<String, Long> startTimes;

    public static void debug(String str) {
        if (DEBUG) {
            Log.d(TAG, str);
        }
    }

    public static void info(String tag, String str) {
        if (DEBUG) {
            Log.i(tag, str);
        }
    }

    public static void startTimer(String tag) {
        if (DEBUG) {
            if (startTimes == null) {
                startTimes = new HashMap<>();
            }
            startTimes.put(tag, SystemClock.uptimeMillis());
        }
    }

    public static void endTimer(String tag) {
        logElapsedTime(tag, null);
    }

    public static void logElapsedTime(String tag, String msg) {
        if (DEBUG) {
            // no timer has been started yet
            if (startTimes == null) {
                return;
            }
            Long startTime = startTimes.get(tag);
            if (startTime != null) {
                // For example, a start at 1000 ms uptime, an end at 1250 ms and the message "load
                // " log "load 250 ms"; uptimeMillis stops while the device is in deep sleep.
                Log.d(tag, (msg == null ? "" : msg) + (SystemClock.uptimeMillis() - startTime) + " ms");
            }
            // Also runs when no start exists, so a stray end call leaves nothing behind.
            startTimes.remove(tag);
        }
    }
}
