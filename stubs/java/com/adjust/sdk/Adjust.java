/*
 * Stand-in for the Adjust attribution SDK (an ad attribution service that can't be had here).
 * It keeps the session state and the tracked events in memory and sends nothing.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
    private static AdjustConfig config;
    private static boolean resumed;
    private static final List<AdjustEvent> EVENTS = new ArrayList<>();

    private Adjust() {}

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null) {
            EVENTS.add(event);
            Log.d("Adjust", "event " + event);
        }
    }
}
