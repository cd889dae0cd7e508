/*
 * The Application subclass keeps the session's access token and user id, loads them from
 * UserInfoStorage at startup and on a notification click, and exposes them through getInstance().
 * onCreate sets up network monitoring, billing, push notifications and attribution tracking. A
 * notification click first fetches the user's details, then opens a blocked screen, the login
 * screen, or a screen that redirect() picks from the payload's "target" key. Every pause starts a
 * 10-second timer and every resume cancels it; if the timer fires first, the next resume runs
 * appEntered(), which may send the user back to the splash screen.
 */
package love.waiter.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import love.waiter.android.activities.chat.ChatWindow;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.billing.BillingClientLifecycle;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.UserInfoStorage;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import love.waiter.android.fragments.ProfilAccueilFragment;
import love.waiter.android.helpers.AdjustSDKHelper;
import love.waiter.android.services.NetworkMonitorService;
import love.waiter.android.services.WaiterService;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyApplication extends Application {


    private static final String TAG = "MyApplication";

    /**
     * Assigned in onCreate, so getInstance() returns null for any caller that runs before that
     * point.
     */
    private static MyApplication singleton;

    /**
     * Written on the Timer's own thread when the transition timer fires, and read and cleared on
     * the main thread in onActivityResumed.
     */
    public boolean wasInBackground = false;
    /**
     * 10000 ms, so the app counts as backgrounded only when no activity resumes within 10 seconds
     * of a pause.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 10000;

    /**
     * Session values held in memory; both can be null until onCreate or the notification click
     * handler loads them from UserInfoStorage.
     */
    private String accessToken;
    private String userId;
    private Date accessTokenCreated;
    /**
     * Both are replaced on every pause and cancelled on every resume; stopActivityTransitionTimer
     * checks them for null because a resume can come before any pause.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;

    private NetworkMonitorService networkMonitorService;
    /**
     * Built during field initialization, so it already exists before onCreate runs and before any
     * callback below uses it.
     */
    final WaiterService client = WaiterApi.getInstance().getClient();

    public static MyApplication getInstance()
    {
        return singleton;
    }

    /**
     * Package-private, so only code in this package can reach the monitor created in onCreate.
     */
    NetworkMonitorService getNetworkMonitorService(){
        return networkMonitorService;
    }

    public void onCreate()
    {
        super.onCreate();

        // Create the NetworkMonitorService and register for network callbacks
        networkMonitorService = new NetworkMonitorService(getApplicationContext());
        networkMonitorService.registerNetworkCallbackEvents();

        // The returned instance is discarded; the call is made only for the setup that getInstance
        // performs with the application context.
        UserInfoStorage.getInstance(getApplicationContext());
        singleton = this;
        // Registering here makes every activity's resume and pause drive the transition timer,
        // with no code needed in each activity.
        registerActivityLifecycleCallbacks(activityCallbacks);

        BillingClientLifecycle billingClientLifecycle = getBillingClientLifecycle();
        billingClientLifecycle.create();

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID");
        //Method to handle click on notifications
        OneSignal.getNotifications().addClickListener(event -> {
            // Null when the notification carries no extra data; the null branch below then opens
            // the profile home screen instead of calling redirect().
            JSONObject data = event.getNotification().getAdditionalData();
            Log.d(TAG, "OneSignal.startInit()");
            // The click can arrive while the in-memory session is still empty, so it is re-read
            // from storage; if storage also has nothing, userDetails is called with null values.
            if (userId == null || accessToken == null) {
                UserInfoStorage storage = UserInfoStorage.getInstance(MyApplication.this);
                accessToken = storage.getAccessToken();
                userId = storage.getUserId();
            }

            // The account is checked before any navigation, so a blocked user is sent to the
            // blocked screen whatever the notification's target.
            client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(getResources()))
                    .enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                if (response.body().getBlocked()) {
                                    Intent intent = new Intent(MyApplication.this, BlockedWelcome.class);
                                    // NEW_TASK is needed because the activity is started from the
                                    // Application context rather than from an Activity; CLEAR_TASK
                                    // drops the existing back stack so the new screen becomes the
                                    // task root.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                } else if (data != null) {
                                    redirect(data);
                                } else {
                                    Intent intent = new Intent(MyApplication.this, Main.class);
                                    intent.putExtra("fragment", "ProfilAccueilFragment");
                                    intent.putExtra("fromNotif", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            } else {
                                // Reached for any non-successful response or a successful one with
                                // an empty body, both treated as a session that needs a new login.
                                Intent intent = new Intent(MyApplication.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            // A network failure does not log the user out; it restarts from the
                            // splash screen instead.
                            Intent intent = new Intent(MyApplication.this, SplashScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    });
        });

        // Loads the stored session at startup; this runs after the click listener is registered,
        // but the listener only reads the fields when a click arrives later.
        if (userId == null || accessToken == null) {
            UserInfoStorage storage = UserInfoStorage.getInstance(MyApplication.this);
            accessToken = storage.getAccessToken();
            userId = storage.getUserId();
        }

        AdjustSDKHelper.initialize(this);
    }

    /**
     * Each call asks BillingClientLifecycle.getInstance for the instance bound to this
     * application; onCreate calls create() on it once.
     */
    public BillingClientLifecycle getBillingClientLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    /**
     * Picks a destination from the payload's "target" value, compared case-sensitively. A missing
     * "target" key, or a missing "id" for the ProfilAccueil and Chat cases, throws JSONException
     * and falls to the catch block.
     */
    public void redirect(JSONObject data) {
        try {
            Log.d(TAG, "data.getString(target)" + data.getString("target"));
            if(data.getString("target").equals("MessagesHome")) {
                Intent intent = new Intent(this, Main.class);
                intent.putExtra("fragment", "MessagingFragment");
                intent.putExtra("fromNotif", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if(data.getString("target").equals("ChoicePage")) {
                Intent intent = new Intent(this, Main.class);
                intent.putExtra("fragment", "ChoicePageFragment");
                intent.putExtra("fromNotif", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if(data.getString("target").equals("ProfilAccueil")) {
                Intent intent = new Intent(this, Main.class);
                intent.putExtra("fragment", "ProfilAccueilFragment");
                intent.putExtra("fromNotif", true);
                // The notification's "id" value is passed on as the selfie verification status, so
                // this target needs both "target" and "id" keys.
                intent.putExtra("selfieVerifStatus", data.getString("id"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if(data.getString("target").equals("unblocked")) {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if(data.getString("target").equals("Chat")) {
                // The intent is final so that both nested callbacks can fill in the same intent;
                // it is started only once the second request finishes.
                final Intent intent = new Intent(this, ChatWindow.class);
                final String matchuserId = data.getString("id");
                // The filter serializes to {"include":["uploads"]} and is sent as a string with
                // both user-detail requests.
                JsonObject filter = new JsonObject();
                JsonArray include = new JsonArray();
                include.add("uploads");
                filter.add("include" ,include);
                // Load the match's details first, then the current user's, before opening the chat
                client.userDetails(matchuserId, filter.toString(),
                        getAccessToken(),
                        LocaleUtils.getLanguageCode(getResources()))
                        .enqueue(new Callback<User>() {
                            @Override
                            public void onResponse(Call<User> call, Response<User> response) {
                                if (response.isSuccessful()) {
                                    intent.putExtra("userId", matchuserId);
                                    // On a successful response the body is used without a null
                                    // check, and the photo path returned for size 180 is appended
                                    // to a fixed media base address.
                                    intent.putExtra("dstPhoto", "https://media.app.example" + response.body().getMainPhoto(180));
                                    intent.putExtra("firstname", response.body().get_details().getFirstname());
                                    intent.putExtra("hasMessage", true);
                                    intent.putExtra("fromNotif", true);
                                    if(response.body().getEmail() != null) {
                                        intent.putExtra("email", response.body().getEmail());
                                    }
                                    // The second request fetches the current user's own details
                                    // with the same filter; it starts only after the match's
                                    // details have been added to the intent.
                                    client.userDetails(getCurrentUserId(), filter.toString(),
                                                    getAccessToken(),
                                                    LocaleUtils.getLanguageCode(getResources()))
                                            .enqueue(new Callback<User>() {
                                                @Override
                                                public void onResponse(Call<User> call, Response<User> response) {
                                                    if (response.body() != null) {
                                                        intent.putExtra("isVip", response.body().getVip());
                                                        intent.putExtra("availableTips", response.body().getTips());
                                                    }
                                                    // The selfie link is shown only when verification is
                                                    // non-verified or refused and the user has a valid
                                                    // or pending upload; a verified user never gets the
                                                    // flag.
                                                    if(response.body() != null &&
                                                            (response.body().getVerified() == ProfilAccueilFragment.VERIFICATION_BADGE_NON_VERIFIED
                                                                    || response.body().getVerified() == ProfilAccueilFragment.VERIFICATION_BADGE_REFUSED) &&
                                                            response.body().hasValidOrPendingUpload()){
                                                        intent.putExtra("shouldShowSelfieLink", true);
                                                    }
                                                    // myPhoto is put as null when the body is missing,
                                                    // so the chat screen receives the key either way.
                                                    intent.putExtra("myPhoto", response.body() != null ? response.body().getMainPhoto(true, 180) : null);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }

                                                // Without the user's own details the chat still
                                                // opens with the match's.
                                                @Override
                                                public void onFailure(Call<User> call, Throwable t) {
                                                    t.printStackTrace();
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            });
                                } else {
                                    // If the match's details cannot be loaded, the error body is
                                    // only logged and no chat screen opens.
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                        Log.d(TAG, jsonObject.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<User> call, Throwable t) {
                                // A network failure on the first request shows a toast and opens
                                // no screen.
                                Toast.makeText(MyApplication.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                // Any unrecognised target falls back to the choice page, still marked as coming
                // from a notification.
                Intent intent = new Intent(this, Main.class);
                intent.putExtra("fragment", "ChoicePageFragment");
                intent.putExtra("fromNotif", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The JSON error path also opens the choice page, but without the fromNotif extra.
            Intent intent = new Intent(this, Main.class);
            intent.putExtra("fragment", "ChoicePageFragment");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Called on every activity pause. For example, a pause at 0 s followed by a resume at 3 s
     * cancels the task before it runs; a resume at 12 s comes after the task ran at 10 s, so
     * wasInBackground is already true.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                MyApplication.this.wasInBackground = true;
                appExited();
            }
        };
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancelling the Timer as well as the task ends the timer's background thread. Clearing the
     * flag afterwards stops a later resume from counting as a return from the background.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
        // The wasInBackground check has to come before stopActivityTransitionTimer at the end of
        // this method, because that call resets the flag to false.
        @Override
        public void onActivityResumed(Activity activity) {
            // app returns to foreground after having been in the background
            if (MyApplication.this.wasInBackground) {
                appEntered();

                ActivitiesHelper.checkAndUpdateUserDevice(activity, getCurrentUserId(), getAccessToken(), new ActivitiesHelper.CheckAndUpdateUserDeviceCallback() {
                    @Override
                    public void onCompletion(boolean result) {
                        if (result) {
                            appEntered();
                        }
                    }
                });
            }

            // Runs on every resume, not only after returning from the background, and passes no
            // completion callback.
            ActivitiesHelper.checkAndUpdateUserDevice(activity, getCurrentUserId(), getAccessToken(), null);

            MyApplication.this.stopActivityTransitionTimer();

            Adjust.onResume();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        // Moving from one activity to the next pauses one and resumes the other, so the timer is
        // started and cancelled almost at once; only a pause with no resume within 10 seconds
        // marks the app as backgrounded.
        @Override
        public void onActivityPaused(Activity activity) {
            startActivityTransitionTimer();

            Adjust.onPause();
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    };

    /**
     * Decides whether a returning user has to restart from the splash screen, based on the stored
     * session and the server's last-visit time.
     */
    private void appEntered() {
        Log.i(TAG, "APP ENTERED");

        // Only both values being null counts as having no session; if just one is null, the
        // details request is still sent with that null value.
        if (getCurrentUserId() == null && getAccessToken() == null) {
            Intent intent = new Intent(this, SplashScreen.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // Uses the fields directly, which hold the same values as getCurrentUserId() and
            // getAccessToken().
            client.userDetails(userId, null, accessToken, LocaleUtils.getLanguageCode(getResources()))
                    .enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful()) {
                                User user = response.body();
                                LocalDateTime currentDateTime = new LocalDateTime();

                                // The count is now minus lastVisit. For example, now 10:00 and
                                // lastVisit 08:30 gives 90, and now 10:00 and lastVisit 09:30
                                // gives 30.
                                Minutes minutes = Minutes.minutesBetween(new LocalDateTime(user.getLastVisit()), currentDateTime);
                                int minutesBetween = minutes.getMinutes();

                                // Strictly greater than 60, so a gap of exactly 60 minutes keeps
                                // the current screen, while 90 minutes opens the splash screen.
                                if(minutesBetween > 60){
                                    Intent intent = new Intent(MyApplication.this, SplashScreen.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            } else {
                                // An error response is only logged, and the user stays on the
                                // resumed screen.
                                try {
                                    JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                    Log.d(TAG, jsonObject.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            // A failed request sends the user to the splash screen, as a long
                            // absence does, without clearing the task.
                            Intent intent = new Intent(MyApplication.this, SplashScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
        }
    }

    /**
     * Runs on the Timer thread when the 10-second window ends, and only logs.
     */
    private void appExited() {
        Log.i(TAG, "APP EXITED");
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The setters change only these in-memory fields; nothing here writes the new values back to
     * UserInfoStorage.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getCurrentUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getAccessTokenCreated() {
        return accessTokenCreated;
    }

    public void setAccessTokenCreated(Date accessTokenCreated) {
        this.accessTokenCreated = accessTokenCreated;
    }
}
