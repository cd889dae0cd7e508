package love.waiter.android.common.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseLogger {

    /**
     * Records a failed server call with what is known of it: whether the id and token were set
     * (never their values), the path and the HTTP status (0 when no response came).
     */
    public static void recordException(Exception e, String errorMessage, boolean hasUserId, boolean hasAccessToken, String path, int httpCode) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("isSetUserId", hasUserId);
        crashlytics.setCustomKey("isSetAccessToken", hasAccessToken);
        crashlytics.setCustomKey("errorMessage", errorMessage);
        crashlytics.setCustomKey("path", path);
        crashlytics.setCustomKey("httpCode", String.valueOf(httpCode));
        crashlytics.recordException(e);
    }
}
