/*
 * Stand-in for the Facebook SDK (a sign-in and analytics service that can't be had here): the
 * members the app calls. Nothing is sent anywhere.
 */
package com.facebook;

public final class FacebookSdk {
    private static boolean debugEnabled;

    private FacebookSdk() {}

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
