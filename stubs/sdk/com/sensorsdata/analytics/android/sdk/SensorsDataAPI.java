/*
 * Stand-in for the Sensors analytics SDK: the versions a registry serves lack the calls this SDK
 * makes. It sends nothing anywhere: each call is recorded in memory and logged, and flush() logs
 * and drops what is held.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.sensorsdata.analytics.android.sdk.exceptions.InvalidDataException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SensorsDataAPI {
    /**
     * Only DEBUG_OFF is defined; the public SDK's DebugMode also has DEBUG_ONLY and
     * DEBUG_AND_TRACK.
     */
    public enum DebugMode {
        DEBUG_OFF
    }

    private static final String TAG = "SensorsDataAPI";
    private static SensorsDataAPI instance;

    private final String serverUrl;
    private final List<JSONObject> records = new ArrayList<>();
    private String distinctId;
    private int flushBulkSize;
    private int flushInterval;

    private SensorsDataAPI(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public static synchronized SensorsDataAPI sharedInstance(Context context, String serverUrl, String configUrl,
                                                             DebugMode debugMode) {
        // Each call replaces the instance and drops its records, unlike the public SDK, which
        // keeps the first instance it made.
        instance = new SensorsDataAPI(serverUrl);
        Log.i(TAG, "sharedInstance " + serverUrl + " " + configUrl + " " + debugMode);
        return instance;
    }

    public static synchronized SensorsDataAPI sharedInstance(Context context) {
        if (instance == null) {
            instance = new SensorsDataAPI(null);
        }
        return instance;
    }

    /**
     * Only stored for flush's log line; unlike the public SDK, reaching this many records sends
     * nothing and triggers no flush.
     */
    public void setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
    }

    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    public void identify(String distinctId) throws InvalidDataException {
        require(distinctId, "distinct id");
        this.distinctId = distinctId;
        Log.i(TAG, "identify " + distinctId);
    }

    public void track(String eventName, JSONObject properties) throws InvalidDataException {
        require(eventName, "event name");
        record("track", eventName, properties);
    }

    public void trackSignUp(String newDistinctId) throws InvalidDataException {
        require(newDistinctId, "distinct id");
        record("track_signup", newDistinctId, null);
    }

    public void profileSet(JSONObject properties) throws InvalidDataException {
        record("profile_set", null, properties);
    }

    public void trackTimer(String eventName) throws InvalidDataException {
        require(eventName, "event name");
        record("track_timer", eventName, null);
    }

    public synchronized void flush() {
        Log.i(TAG, "flush " + records.size() + " records, bulk " + flushBulkSize + ", every " + flushInterval
                + " ms, not sent to " + serverUrl);
        records.clear();
    }

    /** What has been recorded since the last flush, oldest first. */
    public synchronized List<JSONObject> getRecords() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    private static void require(String value, String what) throws InvalidDataException {
        if (TextUtils.isEmpty(value)) {
            throw new InvalidDataException(what + " is empty");
        }
    }

    private synchronized void record(String type, String event, JSONObject properties) {
        JSONObject record = new JSONObject();
        try {
            record.put("type", type).put("event", event).put("properties", properties)
                    .put("distinct_id", distinctId).put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        records.add(record);
        Log.i(TAG, record.toString());
    }
}
