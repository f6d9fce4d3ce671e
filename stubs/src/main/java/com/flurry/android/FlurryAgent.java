/*
 * Stand-in for the Flurry analytics SDK, which no registry serves. It keeps only the members the
 * app calls and does the local part of the work: every event goes to the Android log with its
 * parameters, and a timed event logs its duration when it ends. Nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class FlurryAgent {
    static final String TAG = "FlurryAgent";

    private static final Map<String, Long> timedEventStarts = new HashMap<String, Long>();

    private FlurryAgent() {
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        logEvent(eventName, parameters);
        if (timed) {
            synchronized (timedEventStarts) {
                timedEventStarts.put(eventName, SystemClock.elapsedRealtime());
            }
        }
    }

    public static void endTimedEvent(String eventName) {
        Long start;
        synchronized (timedEventStarts) {
            start = timedEventStarts.remove(eventName);
        }
        if (start != null) {
            Log.i(TAG, "event " + eventName + " ended after " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void onEvent(String eventName, Map<String, String> parameters) {
        logEvent(eventName, parameters);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.w(TAG, "error " + errorId + " in " + errorClass + ": " + message);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static final class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session started for " + context.getPackageName() + (logEnabled ? " with SDK logging" : ""));
        }
    }
}
