package love.waiter.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import love.waiter.android.LoginActivity;

/**
 * The signed-in user's id and Waiter access token, kept in the app's preferences file so that a
 * restart finds them again. Written by sign-in, read at start.
 */
public class UserInfoStorage {

    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_USER_ID = "userId";

    private static UserInfoStorage instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private UserInfoStorage(Context appContext) {
        this.appContext = appContext;
        preferences = appContext.getSharedPreferences(LoginActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized UserInfoStorage getInstance(Context context) {
        // A new application (as each test run under Robolectric has) gets its own instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new UserInfoStorage(context.getApplicationContext());
        }
        return instance;
    }

    public String getAccessToken() {
        return preferences.getString(KEY_ACCESS_TOKEN, null);
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
    }

    public String getUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }
}
