/*
 * Stand-in for the OneSignal push SDK: its push service can't be had here. It keeps the app's
 * click listeners, lets a run or a test deliver a notification click with given additional data
 * (deliverClick), answers the notification permission from the app's own permission state, and
 * gives this install a push subscription id of its own.
 */
package com.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class OneSignal {
    private static Context appContext;
    private static final Notifications NOTIFICATIONS = new Notifications();

    private OneSignal() {}

    public static boolean initWithContext(Context context) {
        appContext = context.getApplicationContext();
        return true;
    }

    public static void initWithContext(Context context, String appId) {
        initWithContext(context);
    }

    public static Notifications getNotifications() {
        return NOTIFICATIONS;
    }

    public static User getUser() {
        return new User();
    }

    public interface NotificationClickListener {
        void onClick(NotificationClickEvent event);
    }

    public static final class Notification {
        private final JSONObject additionalData;

        Notification(JSONObject additionalData) {
            this.additionalData = additionalData;
        }

        public JSONObject getAdditionalData() {
            return additionalData;
        }
    }

    public static final class NotificationClickEvent {
        private final Notification notification;

        NotificationClickEvent(Notification notification) {
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static final class Notifications {
        private final List<NotificationClickListener> clickListeners = new ArrayList<>();

        public void addClickListener(NotificationClickListener listener) {
            clickListeners.add(listener);
        }

        /** Whether the app may post notifications, from its own permission state. */
        public boolean getPermission() {
            if (Build.VERSION.SDK_INT >= 33) {
                return ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            }
            return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
        }

        /**
         * No system prompt can be shown from here: the continuation gets the current permission
         * state, on the main thread.
         */
        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> continuation) {
            boolean granted = getPermission();
            new Handler(Looper.getMainLooper()).post(() -> continuation.resume(granted));
        }

        /** Delivers a notification click to the listeners, as the push service does on a tap. */
        public void deliverClick(JSONObject additionalData) {
            NotificationClickEvent event = new NotificationClickEvent(new Notification(additionalData));
            for (NotificationClickListener listener : new ArrayList<>(clickListeners)) {
                listener.onClick(event);
            }
        }
    }

    public static final class User {
        public PushSubscription getPushSubscription() {
            return new PushSubscription();
        }
    }

    /** This install's push subscription; its id is made once and kept. */
    public static final class PushSubscription {
        public String getId() {
            SharedPreferences preferences = appContext.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
            String id = preferences.getString("subscriptionId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                preferences.edit().putString("subscriptionId", id).apply();
            }
            return id;
        }
    }
}
