/* Stand-in for the Facebook SDK's app-event logger (see FacebookSdk): events are kept in memory. */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final List<String> EVENTS = new ArrayList<>();

    private AppEventsLogger() {}

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        synchronized (EVENTS) {
            EVENTS.add(eventName);
        }
        Log.d("AppEventsLogger", eventName);
    }
}
