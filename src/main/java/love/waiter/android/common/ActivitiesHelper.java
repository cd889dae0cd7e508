/*
 * Stateless helpers that the screens call: window and size utilities, bitmap and MIME helpers,
 * Play services location checks, and asynchronous Waiter server calls that send the device, its
 * push id and its location. The server calls take the user id and access token from the caller or
 * from MyApplication, build a Gson JsonObject body, and enqueue it on WaiterApi's single client.
 * updateLocation and oneSignalUpdateRequest only log the result, while checkAndUpdateUserDevice
 * and getDailyProfileAndContinue act on it. getDailyProfileAndContinue ends the calling screen and
 * restarts the task on the choice page whether the call succeeds or fails.
 */
package love.waiter.android.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.dto.GenericResultBoolean;
import love.waiter.android.services.WaiterService;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Helpers shared by the screens: window colours, sizes, images, and the device's state on the server. */
public class ActivitiesHelper {

    private static final String TAG = "ActivitiesHelper";

    public interface CallBackCheckLocationSettingInterface {
        void onCallbackSuccess();
    }

    public interface CheckAndUpdateUserDeviceCallback {
        /** isUserDevicePresentInBackend: whether the server already knew this device. */
        void onCompletion(boolean isUserDevicePresentInBackend);
    }

    /** Colours the status bar; may run before super.onCreate. */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS makes the window paint the status bar itself; without
        // it, setStatusBarColor has no visible effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    /** A light status bar of the given colour, with dark icons drawn over the view. */
    public static void setLightStatusBar(View view, Activity activity, int colorRes) {
        setStatusBarColor(activity, colorRes);
        // OR-ing the flag keeps the view's other system UI flags. The light status bar flag only
        // takes effect from API 23.
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel. Example: 16 dp at density 2.75 gives 44 px, and 3 dp at
        // density 1.5 gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        // The width in pixels from the current display metrics, which follow the screen's
        // orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The bitmap re-encoded as PNG and decoded again, which drops what the encoding does not keep. */
    public static Bitmap compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the encoder ignores the quality value of 100. The round trip holds
        // both the encoded bytes and a new bitmap in memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The MIME type of a file by its name, e.g. "image/jpeg" for ".../SampleCropImage01.jpg". */
    public static String getMimeType(String url) {
        // Goes by the name's extension only and returns null for an extension the JDK's table does
        // not know.
        return URLConnection.guessContentTypeFromName(url);
    }

    public static void connectGoogleApi(Activity activity, GoogleApiClient.ConnectionCallbacks callbacks) {
        // No reference to the client is kept, so results come only through the given callbacks.
        new GoogleApiClient.Builder(activity).addConnectionCallbacks(callbacks).build().connect();
    }

    /** Calls back once the device's location settings suit the app. */
    public static void checkLocationSettings(Activity activity, CallBackCheckLocationSettingInterface callback) {
        // The request adds no location requests. Only success is handled, so if the check fails
        // the callback never runs.
        LocationServices.getSettingsClient(activity)
                .checkLocationSettings(new LocationServices.LocationSettingsRequest.Builder().build())
                .addOnSuccessListener(response -> callback.onCallbackSuccess());
    }

    /** Sends the device's last known location to the server, when the app may read it. */
    public static void updateLocation(Activity activity) {
        // Returns early only when both fine and coarse location are denied; either permission is
        // enough to go on.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        MyApplication application = (MyApplication) activity.getApplication();
        // The credentials are read before the asynchronous lookup, so the request uses the ones
        // current at call time.
        String userId = application.getCurrentUserId();
        String accessToken = application.getAccessToken();
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(location -> {
            // The last location is null when the device has none cached. In that case nothing is
            // sent, just as when no user is signed in.
            if (location == null || userId == null) {
                return;
            }
            JsonArray coordinates = new JsonArray();
            // Longitude comes before latitude, the order GeoJSON coordinates use; for example,
            // Paris is sent as [2.35, 48.86].
            coordinates.add(location.getLongitude());
            coordinates.add(location.getLatitude());
            JsonObject body = new JsonObject();
            body.add("coordinates", coordinates);
            WaiterApi.getInstance().getClient().updateLocation(userId, body, accessToken).enqueue(logging("updateLocation"));
        });
    }

    public static void updateDevice(Activity activity, String userId, String accessToken) {
        // Runs the same registration without a callback, so only a transport failure leaves a
        // trace, in the log.
        checkAndUpdateUserDevice(activity, userId, accessToken, null);
    }

    /**
     * Registers this device with the server (nothing without credentials). The callback, when
     * given, hears whether the server already knew the device; false after any failure.
     */
    public static void checkAndUpdateUserDevice(Activity activity, String userId, String accessToken,
                                                CheckAndUpdateUserDeviceCallback callback) {
        // With missing credentials this returns without calling back, so the caller's callback
        // never runs.
        if (userId == null || accessToken == null) {
            return;
        }
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        device.addProperty("os", "android");
        device.addProperty("osVersion", Build.VERSION.RELEASE);
        device.addProperty("model", Build.MODEL);
        WaiterApi.getInstance().getClient().updateDevice(userId, device, accessToken).enqueue(new Callback<GenericResultBoolean>() {
            @Override
            public void onResponse(Call<GenericResultBoolean> call, Response<GenericResultBoolean> response) {
                if (callback != null) {
                    // True only for a 2xx response whose body's result is Boolean.TRUE. An error
                    // status, an empty body, or a null or false result all give false.
                    callback.onCompletion(response.isSuccessful() && response.body() != null
                            && Boolean.TRUE.equals(response.body().getResult()));
                }
            }

            @Override
            public void onFailure(Call<GenericResultBoolean> call, Throwable t) {
                Log.e(TAG, "updateDevice", t);
                if (callback != null) {
                    callback.onCompletion(false);
                }
            }
        });
    }

    /** Sends this install's push subscription id to the server. */
    public static void oneSignalUpdateRequest(WaiterService client, String userId, String accessToken) {
        JsonObject body = new JsonObject();
        // The push subscription id is read when this runs, so it reflects the push SDK's state at
        // that moment.
        body.addProperty("pushId", OneSignal.getUser().getPushSubscription().getId());
        client.updatePushId(userId, body, accessToken).enqueue(logging("updatePushId"));
    }

    /**
     * Has the server run the daily search (spending the coup double when asked), then opens the
     * choice page in place of the calling screen.
     */
    public static void getDailyProfileAndContinue(Activity activity, String userId, String accessToken, boolean useCoupDouble) {
        WaiterApi.getInstance().getClient().dailySearch(userId, useCoupDouble, accessToken).enqueue(new Callback<GenericResultBoolean>() {
            @Override
            public void onResponse(Call<GenericResultBoolean> call, Response<GenericResultBoolean> response) {
                // Opens the choice page whatever the status code; a server error is handled the
                // same way as success.
                openChoicePage(activity);
            }

            @Override
            public void onFailure(Call<GenericResultBoolean> call, Throwable t) {
                // On a transport failure a toast is shown, and the flow still goes on to the
                // choice page.
                Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_LONG).show();
                openChoicePage(activity);
            }
        });
    }

    private static void openChoicePage(Activity activity) {
        Intent intent = new Intent(activity, Main.class);
        intent.putExtra("fragment", "ChoicePageFragment");
        // NEW_TASK together with CLEAR_TASK removes every activity in the task and starts Main as
        // the only one, so Back cannot return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static Callback<ResponseBody> logging(String what) {
        // Used by the calls whose result is only logged: the status code, whatever it is, goes to
        // the debug log, and transport failures go to the error log under the given name.
        return new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, what + ": " + response.code());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, what, t);
            }
        };
    }
}
