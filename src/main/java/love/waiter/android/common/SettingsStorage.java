/*
 * Wraps the shared preferences file named by LoginActivity.PREFS_NAME in typed getters and
 * setters, with one key per setting. Every setter writes with apply(), so getters see the new
 * value at once while the disk write happens in the background. One instance is kept per
 * application context and is replaced when a different application asks. UserInfoStorage uses the
 * same file, so key names here must not collide with its keys.
 */
package love.waiter.android.common;

import android.content.Context;
import android.content.SharedPreferences;

import love.waiter.android.LoginActivity;

/**
 * Small per-device settings: one-time screens and offers, and the choice page's daily failure
 * counter. Stored in the app's preferences file.
 */
public class SettingsStorage {

    /**
     * The key strings identify data already stored; renaming one makes existing installs read the
     * default again.
     */
    private static final String KEY_DID_ALREADY_SHOW_TIPS_OFFER = "didAlreadyShowTipsOffer";
    private static final String KEY_SHOULD_SHOW_TIPS_OFFER = "shouldShowTipsOffer";
    private static final String KEY_SELFIE_DATE_SHOWED = "selfieDateShowed";
    private static final String KEY_DATE_OF_LAST_CHOICE_PAGE_FAILURE = "dateOfLastChoicePageFailure";
    private static final String KEY_FAIL_NUMBER = "failNumber";
    private static final String KEY_RATE_DIALOG_SHOWED = "rateDialogShowed";
    private static final String KEY_ALREADY_BEEN_IN_PHOTO_EDIT_ACTIVITY = "alreadyBeenInPhotoEditActivity";

    /**
     * Read and replaced only inside the synchronized getInstance.
     */
    private static SettingsStorage instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private SettingsStorage(Context appContext) {
        this.appContext = appContext;
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = appContext.getSharedPreferences(LoginActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStorage getInstance(Context context) {
        // A new application (as each test run under Robolectric has) gets its own instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new SettingsStorage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Declared as a boxed Boolean, but it is never null, because getBoolean falls back to false.
     */
    public Boolean getDidAlreadyShowTipsOffer() {
        return preferences.getBoolean(KEY_DID_ALREADY_SHOW_TIPS_OFFER, false);
    }

    public void setDidAlreadyShowTipsOffer(boolean value) {
        preferences.edit().putBoolean(KEY_DID_ALREADY_SHOW_TIPS_OFFER, value).apply();
    }

    public boolean getShouldShowTipsOffer() {
        return preferences.getBoolean(KEY_SHOULD_SHOW_TIPS_OFFER, false);
    }

    public void setShouldShowTipsOffer(boolean value) {
        preferences.edit().putBoolean(KEY_SHOULD_SHOW_TIPS_OFFER, value).apply();
    }

    /** The day the selfie screen was last shown, as dd/MM/yyyy, or null. */
    public String getSelfieDateShowed() {
        // Stored as plain text; nothing here parses or checks the date format.
        return preferences.getString(KEY_SELFIE_DATE_SHOWED, null);
    }

    public void setSelfieDateShowed(String date) {
        preferences.edit().putString(KEY_SELFIE_DATE_SHOWED, date).apply();
    }

    public String getDateOfLastChoicePageFailure() {
        return preferences.getString(KEY_DATE_OF_LAST_CHOICE_PAGE_FAILURE, null);
    }

    public void setDateOfLastChoicePageFailure(String date) {
        preferences.edit().putString(KEY_DATE_OF_LAST_CHOICE_PAGE_FAILURE, date).apply();
    }

    public int getFailNumber() {
        // 0 until a count has been written.
        return preferences.getInt(KEY_FAIL_NUMBER, 0);
    }

    public void setFailNumber(int failNumber) {
        preferences.edit().putInt(KEY_FAIL_NUMBER, failNumber).apply();
    }

    public String getRateDialogShowed() {
        return preferences.getString(KEY_RATE_DIALOG_SHOWED, null);
    }

    public void setRateDialogShowed(String value) {
        preferences.edit().putString(KEY_RATE_DIALOG_SHOWED, value).apply();
    }

    /**
     * "0" never visited the photo screen, "1" visited, "2" show the popup next time, "3" popup
     * shown.
     */
    public String getAlreadyBeenInPhotoEdityActivity(String defaultValue) {
        // The caller chooses the fallback for a fresh install, such as "0".
        return preferences.getString(KEY_ALREADY_BEEN_IN_PHOTO_EDIT_ACTIVITY, defaultValue);
    }

    public void setAlreadyBeenInPhotoEdityActivity(String value) {
        // Any string is stored as given; nothing here checks it against the four documented
        // states.
        preferences.edit().putString(KEY_ALREADY_BEEN_IN_PHOTO_EDIT_ACTIVITY, value).apply();
    }
}
