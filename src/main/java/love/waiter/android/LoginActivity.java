/*
 * Runs the welcome and login screen, then the shared steps that follow a successful
 * authentication. On creation it logs the signing-key hash, loads the stored token and user id,
 * and shows the welcome view, whose login button opens DontHaveFB. After the Google API client
 * connects and the location settings check succeeds, it asks for fine location. If the system will
 * no longer show that prompt, the login button is swapped for a link to the app settings until
 * onResume sees the coarse permission granted. The static chain authenticate → authenticated →
 * nextStep stores the credentials in MyApplication and in the static fields, fires the update
 * calls and routes the user by the fetched profile.
 */
package love.waiter.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import love.waiter.android.activities.inscription.InscriptionStep1;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.UserInfoStorage;
import love.waiter.android.dto.User;
import love.waiter.android.helpers.AdjustSDKHelper;
import love.waiter.android.helpers.TimeDateHelper;
import love.waiter.android.listeners.AuthServiceResponseListener;
import love.waiter.android.services.AuthService;
import love.waiter.android.services.WaiterService;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    /**
     * Request code for the app-details settings screen opened from the refusal message. Its result
     * reaches onActivityResult, which hands every result to callbackManager.
     */
    private static final int REQUEST_PERMISSION_SETTING = 114;
    public static final int AUTH_TYPE_FIREBASE_PHONELOGIN = 2;
    /**
     * Shared by the static methods. It is loaded from UserInfoStorage in onCreate, overwritten in
     * authenticated, and read by the no-argument updateLastVisitDate.
     */
    private static String access_token;
    /**
     * Kept in step with access_token: loaded and overwritten at the same points, and read by the
     * same call.
     */
    private static String userId;
    public static final String PREFS_NAME = "WaiterPrefsFile";

    /**
     * Created in showLogin during onCreate, so it exists before onActivityResult can use it.
     */
    private CallbackManager callbackManager;

    /**
     * Only the fine-location code has a case in onRequestPermissionsResult. The coarse code is
     * used only by showAlertLocation.
     */
    public final static int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    public final static int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;

    /**
     * The static methods cannot reach this instance field, so each of them fetches its own client
     * from WaiterApi.
     */
    final WaiterService client = WaiterApi.getInstance().getClient();

    private static final String TAG = "LoginActivity";

    /**
     * Inflated once in onCreate and installed by showLogin. Every later view lookup, including in
     * onResume and the permission callback, goes through this object, so it must exist before
     * those run.
     */
    private View welcomeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log the signing key hash
        try {
            // Each signing certificate is hashed with a fresh digest and logged in Base64. Lookup
            // and algorithm failures are swallowed, so the screen still loads.
            PackageInfo info = getPackageManager().getPackageInfo(
                    "love.waiter.android",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Inflated with no parent, so the view is not shown until showLogin passes it to
        // setContentView.
        welcomeView = getLayoutInflater().inflate(R.layout.welcome_activity,null,false);

        ActivitiesHelper.setStatusBarColor(this,R.color.waiter_black);

        FacebookSdk.setIsDebugEnabled(true);

        UserInfoStorage userInfoStorage = UserInfoStorage.getInstance(this);
        // The stored credentials fill the static fields. They stay in use until authenticated
        // replaces them.
        access_token = userInfoStorage.getAccessToken();
        userId = userInfoStorage.getUserId();

        // Must follow the inflation above, because showLogin configures welcomeView and then sets
        // it as the content view.
        showLogin();

        ActivitiesHelper.connectGoogleApi(LoginActivity.this, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {

                // Permission is requested only after the settings check succeeds, and only when
                // fine location is not yet granted. The answer arrives in
                // onRequestPermissionsResult under MY_PERMISSION_ACCESS_FINE_LOCATION.
                ActivitiesHelper.checkLocationSettings(LoginActivity.this, new ActivitiesHelper.CallBackCheckLocationSettingInterface() {
                    @Override
                    public void onCallbackSuccess() {
                        int fineLocationPermCheck = ContextCompat.checkSelfPermission(LoginActivity.this,
                                              Manifest.permission.ACCESS_FINE_LOCATION);
                        if (fineLocationPermCheck != PackageManager.PERMISSION_GRANTED){
                            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSION_ACCESS_FINE_LOCATION);
                        }
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });
    }

    /**
     * Static, so any activity can start login with its own token and auth type. All UI effects go
     * through the activity that was passed in.
     */
    public static void authenticate(String accessToken, AuthService.AuthType authType, final Activity activity){

        // authentication with auth token
        AuthService.getInstance().authenticate(activity, authType, accessToken, new AuthServiceResponseListener() {

            // client finished waiter authentication step 1 and now has an authentication token
            @Override
            public void onResponse(AuthService.AuthResponse responseType, String token, User user, String errorMessage) {

                switch (responseType) {
                    case AUTHENTICATED:
                        Log.d(TAG, "Authenticated");

                        // start second step to check registration or login status
                        if (token != null && user != null) {
                            authenticated(token, user.getId(), activity);
                        }
                        break;
                    case ERROR:
                        Log.d(TAG, "Error: " + errorMessage);
                        String message = activity.getResources().getString(R.string.connection_error);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        break;
                    // Any other response type is ignored.
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
                Log.d("InscriptionStep1","erreur à l'authentification");
                String message = activity.getResources().getString(R.string.connection_error);
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Order matters: the static fields are set before updateLastVisitDate(), which reads them.
     * Setting them afterwards would send the previous user's values. The following calls are
     * enqueued network requests, so they may finish in any order.
     */
    public static void authenticated(String authToken, String userId, final Activity activity){

        ((MyApplication) activity.getApplication()).setAccessToken(authToken);
        ((MyApplication) activity.getApplication()).setUserId(userId);
        LoginActivity.userId = userId;
        LoginActivity.access_token = authToken;

        ActivitiesHelper.updateLocation(activity);

        updateLastVisitDate();

        WaiterService client = WaiterApi.getInstance().getClient();

        updateOneSignal(userId, authToken, client);

        nextStep(userId, authToken, client, activity);

        // LoginActivity.access_token equals authToken at this point, since it was assigned just
        // above.
        ActivitiesHelper.updateDevice(activity, userId, LoginActivity.access_token);
    }

    /**
     * Fetches the user's details, records whether the tips offer should appear, then opens the
     * next screen. A non-successful response logs the error body and returns, leaving the user on
     * the current screen.
     */
    private static void nextStep(String userId, String authToken, final WaiterService client, final Activity activity) {
        Call<User> call = client.userDetails(userId, null, authToken, null);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, final Response<User> response) {

                User user = response.body();
                // Only the lastGetProfiles branch below compares against this value. The tips
                // window is checked against the current instant instead.
                Date today = TimeDateHelper.getCurrentMidnightDate();

                if (!response.isSuccessful()) {
                    try {
                        Log.d(TAG, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                Boolean shouldShowTips = false;
                SettingsStorage settings = SettingsStorage.getInstance(activity);
                Boolean didAlreadyShowTips = settings.getDidAlreadyShowTipsOffer();
                // The tips window is active only for non-VIP users whose start and end dates are
                // both set, with start < now < end. For example, a start of yesterday and an end
                // of tomorrow gives true.
                if (!user.getVip() && user.getEndDateTipsOffer() != null && user.getStartDateTipsOffer() != null){
                    if (user.getEndDateTipsOffer().after(new Date()) && user.getStartDateTipsOffer().before(new Date())) {
                        shouldShowTips = true;
                    }
                }
                // The setting is only set here, never cleared, and only if the offer has not been
                // shown before.
                if (shouldShowTips && !didAlreadyShowTips){
                    settings.setShouldShowTipsOffer(true);
                }

                // Routing priority is blocked, then missing date of birth, then lastGetProfiles
                // later than today, and otherwise the search screen. For example, a user who is
                // not blocked, has a date of birth and has a null lastGetProfiles goes to
                // SearchInProgressScreen.
                if (user.getBlocked()) {
                    Intent intent = new Intent(activity, BlockedWelcome.class);
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to
                    // earlier screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                } else if (user.get_details().getDob() == null) {
                    Intent intent = new Intent(activity, InscriptionStep1.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                    // The registration event is sent after InscriptionStep1 is started and the
                    // caller is finished.
                    AdjustSDKHelper.sendRegistrationEvent();
                } else if (user.getLastGetProfiles() != null && user.getLastGetProfiles().after(today)) {
                    // goto main page
                    Intent intent = new Intent(activity, Main.class);
                    // setFlags replaces any earlier flags. Unlike the first two branches, this one
                    // does not finish the caller.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("fragment", "ChoicePageFragment");
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, SearchInProgressScreen.class);
                    activity.startActivity(intent);
                }
            }


            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "ERROR GETTING UserDetails");
            }
        });

    }


    /**
     * Delegates to ActivitiesHelper with the same client used for the rest of the chain.
     */
    private static void updateOneSignal(String userId, String authToken, WaiterService client) {
        ActivitiesHelper.oneSignalUpdateRequest(client, userId, authToken);
    }
    /**
     * Uses the static userId and access_token, so its result depends on whether authenticated has
     * already overwritten them. The outcome is only logged.
     */
    private static void updateLastVisitDate(){

        Call<ResponseBody> call = updateLastVisitDate(userId, access_token);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (!response.isSuccessful()) {
                    try {
                        // The error body is parsed as JSON. A non-JSON body throws and is caught,
                        // so only the stack trace and "UpdateLastVisit ERROR" are logged.
                        JSONObject errorResponse = new JSONObject(response.errorBody().string());
                        Log.d(TAG, errorResponse.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "UpdateLastVisit ERROR");
                }else{
                    Log.d(TAG, "UpdateLastVisit OK");

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                Log.d(TAG, "UpdateLastVisit ERROR");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, including the return from the settings screen under
        // REQUEST_PERMISSION_SETTING.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The login button is hidden only by the refusal path. So this check restores the screen
        // when the user comes back from settings with coarse location granted: it hides the
        // settings button and message and shows login again.
        int coarseLocationPermCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (coarseLocationPermCheck == PackageManager.PERMISSION_GRANTED
                && welcomeView.findViewById(R.id.login_button).getVisibility() == View.GONE){
            welcomeView.findViewById(R.id.accessParams).setVisibility(View.GONE);
            welcomeView.findViewById(R.id.authorizeLocation).setVisibility(View.GONE);
            welcomeView.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the terms and privacy links to WaiterWebView with a "url" extra. It also logs out any
     * earlier LoginManager session and points the login button at DontHaveFB.
     */
    private void showLogin(){

        welcomeView.findViewById(R.id.textTerms).setOnClickListener(view -> {

            Intent termsActivityIntent = new Intent(this, WaiterWebView.class);
            termsActivityIntent.putExtra("url", getString(R.string.terms_url));
            startActivity(termsActivityIntent);
        });
        welcomeView.findViewById(R.id.textPrivacyPolicy).setOnClickListener(clickedView -> {

            Intent termsActivityIntent = new Intent(this, WaiterWebView.class);
            termsActivityIntent.putExtra("url", getString(R.string.privacy_url));
            startActivity(termsActivityIntent);
        });

        LoginManager.getInstance().logOut();

        Button loginButton = welcomeView.findViewById(R.id.login_button);

        DisplayMetrics metricsDisplay = this.getResources().getDisplayMetrics();
        float heightDimension = metricsDisplay.heightPixels;
        // Screen height in dp. For example, 1920 px at density 3.0 gives 640 dp.
        float heightDimensionDp = heightDimension / metricsDisplay.density;

        callbackManager = CallbackManager.Factory.create();
        loginButton.setOnClickListener(clickedView -> {
            Intent signMethodActivityIntent = new Intent(this, DontHaveFB.class);
            startActivity(signMethodActivityIntent);
        });
        // Scale spacing and text sizes to the screen height on xxhdpi screens
        if (metricsDisplay.densityDpi == DisplayMetrics.DENSITY_XXHIGH){
            LinearLayoutCompat.LayoutParams paramsConnexionButton = new LinearLayoutCompat.LayoutParams(ActivitiesHelper.dpToPx(300,LoginActivity.this), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            int marginFacebookButtonTop = (int) (getResources().getDimension(R.dimen.login_fbbutton_marginTop) / getResources().getDisplayMetrics().density);
            int scaledMarginTop = (int) Math.floor(marginFacebookButtonTop * heightDimensionDp / 692);
            paramsConnexionButton.setMargins(0,ActivitiesHelper.dpToPx(scaledMarginTop,LoginActivity.this),0,0);

            int paddingTopButtons = (int) Math.floor(10 * heightDimensionDp / 692);
            int paddingBottomButtons = (int) Math.floor(20 * heightDimensionDp / 692);
            LinearLayoutCompat linearLayout = welcomeView.findViewById(R.id.linearLayoutButtons);
            linearLayout.setPadding(0, ActivitiesHelper.dpToPx(paddingTopButtons,LoginActivity.this),
                       0, ActivitiesHelper.dpToPx(paddingBottomButtons, LoginActivity.this));

            // The dimension is converted from px to dp and truncated to an int, then scaled with
            // float maths. For example, 12 × 640 / 692 ≈ 11.1 sp.
            int textSizeDimension = (int) (getResources().getDimension(R.dimen.login_textterms_textSize) / getResources().getDisplayMetrics().density);
            ((TextView) welcomeView.findViewById(R.id.textTerms)).setTextSize(TypedValue.COMPLEX_UNIT_SP,heightDimensionDp * textSizeDimension / 692);
            ((TextView) welcomeView.findViewById(R.id.textPrivacyPolicy)).setTextSize(TypedValue.COMPLEX_UNIT_SP,heightDimensionDp * textSizeDimension / 692);

        }
        // Set last, after every listener and size on welcomeView is configured.
        setContentView(welcomeView);
    }

    /**
     * Only builds the call; the caller must enqueue or execute it. The second argument is a fixed
     * "0".
     */
    public static Call<ResponseBody> updateLastVisitDate(String userId, String accessToken){

        final WaiterService client = WaiterApi.getInstance().getClient();

        Call<ResponseBody> call = client.updateLastVisit(userId, "0", accessToken);

        return call;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // This is the only request code handled. Any other code goes straight to super.
            case MY_PERMISSION_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // When no rationale is to be shown, the system will not show the prompt again,
                    // so the login button is replaced by the path to the settings screen.
                    // Otherwise the explanation dialog asks again. A grant changes nothing here.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                        welcomeView.findViewById(R.id.login_button).setVisibility(View.GONE);
                        showMessageOnRefuseLocation();
                    } else {
                        showAlertFineLocation();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Pressing OK requests coarse location under MY_PERMISSION_ACCESS_COARSE_LOCATION. That code
     * has no case in onRequestPermissionsResult.
     */
    private void showAlertLocation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(getString(R.string.authorized_location))
                .setTitle(getString(R.string.authorization));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pressing OK requests fine location again under the same code, so a further denial comes back
     * through onRequestPermissionsResult.
     */
    private void showAlertFineLocation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(getString(R.string.authorized_location))
                .setTitle(getString(R.string.authorization));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSION_ACCESS_FINE_LOCATION);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both the message and the button open this package's app-details settings. The return reaches
     * onActivityResult with REQUEST_PERMISSION_SETTING, and onResume reverses the visibility
     * changes made here.
     */
    private void showMessageOnRefuseLocation(){
        TextView messageLocation = welcomeView.findViewById(R.id.authorizeLocation);
        messageLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
            }
        });
        Button accessParams = welcomeView.findViewById(R.id.accessParams);
        accessParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
            }
        });
        accessParams.setVisibility(View.VISIBLE);
        messageLocation.setVisibility(View.VISIBLE);
        welcomeView.findViewById(R.id.login_button).setVisibility(View.GONE);
    }
}
