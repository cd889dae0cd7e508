/*
 * Checks the start of the app: the launcher's routing, the login screen with its links and its
 * handling of the location permission, and the phone sign-in. typePhoneNumber drives the login
 * screen to the phone screen and submits a number, and screenAfterSplash opens the launcher and
 * returns the class name of the screen it starts. Sign-up results are read back from
 * UserInfoStorage, MyApplication and the server's user record through AppHost.user.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import love.waiter.android.activities.inscription.InscriptionStep1;
import love.waiter.android.common.UserInfoStorage;
import love.waiter.android.fragments.suggestions.ChoicePageFragment;
import love.waiter.android.services.AuthService;

/** The start: the launcher, the welcome screen and the phone sign-in. */
@RunWith(WaiterTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    /** Welcome screen → login button → phone screen with the number typed and sent. */
    private static DontHaveFB typePhoneNumber(String number) {
        LoginActivity login = AppHost.open(LoginActivity.class);
        login.findViewById(R.id.login_button).performClick();
        DontHaveFB phone = AppHost.open(AppHost.nextScreen());
        ((EditText) phone.findViewById(R.id.phoneNumber)).setText(number);
        phone.findViewById(R.id.validatePhone).performClick();
        return phone;
    }

    private static String screenAfterSplash() {
        AppHost.open(SplashScreen.class);
        return AppHost.nextScreen().getComponent().getClassName();
    }

    @Test
    public void aNewPhoneNumberSignsUpWithTokenDeviceAndPushIdStored() throws Exception {
        // A number written with spaces is accepted, and this number leads to the first sign-up
        // step.
        typePhoneNumber("+33 6 99 00 00 01");
        assertEquals(InscriptionStep1.class.getName(), AppHost.nextScreen().getComponent().getClassName());

        UserInfoStorage storage = UserInfoStorage.getInstance(RuntimeEnvironment.getApplication());
        // The token stored on the device must equal the one the application holds.
        assertEquals(storage.getAccessToken(), ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken());
        // The device, push id and last visit reach the user record only after the sign-in, so the
        // test polls until all three are set.
        AppHost.await(() -> {
            JSONObject user = AppHost.user(null);
            return !user.isNull("device") && !user.isNull("pushId") && !user.isNull("lastVisit");
        });
        assertEquals(storage.getUserId(), AppHost.user(null).getString("id"));
    }

    @Test
    public void anEmptyOrMalformedNumberSignsInNobody() {
        // An empty number shows phone_number_missing and "06 12" shows phone_number_invalid, and
        // neither stores an access token.
        for (String number : new String[]{"", "06 12"}) {
            DontHaveFB phone = typePhoneNumber(number);
            TextView error = phone.findViewById(R.id.phoneError);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(phone.getString(number.isEmpty() ? R.string.phone_number_missing : R.string.phone_number_invalid),
                    error.getText().toString());
            assertNull(UserInfoStorage.getInstance(phone).getAccessToken());
        }
    }

    @Test
    public void aSignInTheServerCannotServeShowsTheConnectionError() {
        LoginActivity login = AppHost.open(LoginActivity.class);
        // This Facebook sign-in ends in the connection error toast, which the test waits for
        // because it appears only after the call.
        LoginActivity.authenticate("facebook-token", AuthService.AuthType.FACEBOOK, login);
        AppHost.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    /** Each branch of LoginActivity.nextStep, from the launcher with a stored user. */
    @Test
    public void theLauncherRoutesAStoredUserAsNextStepSays() {
        // With no stored user, the launcher goes to the login screen.
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());

        AppHost.signIn("+33600000001");
        // This user goes to the search screen until launchSearch has run, and then to Main on the
        // choice page.
        assertEquals(SearchInProgressScreen.class.getName(), screenAfterSplash());

        AppHost.call("POST", "/api/users/u1/launchSearch?access_token="
                + ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken(), null);
        AppHost.open(SplashScreen.class);
        Intent main = AppHost.nextScreen();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // The fragment extra here holds the fragment's simple class name.
        assertEquals(ChoicePageFragment.class.getSimpleName(), main.getStringExtra("fragment"));

        // A blocked user goes to BlockedWelcome, and the last number goes to the first sign-up
        // step.
        AppHost.signIn("+33600000011");
        assertEquals(BlockedWelcome.class.getName(), screenAfterSplash());

        AppHost.signIn("+33655555555");
        assertEquals(InscriptionStep1.class.getName(), screenAfterSplash());
    }

    @Test
    public void theTermsAndPrivacyLinksOpenTheWebPageWithItsTitle() {
        LoginActivity login = AppHost.open(LoginActivity.class);
        login.findViewById(R.id.textTerms).performClick();
        WaiterWebView terms = AppHost.open(AppHost.nextScreen());
        assertEquals(login.getString(R.string.general_condition), ((TextView) terms.findViewById(R.id.toolbar_title)).getText().toString());

        login.findViewById(R.id.textPrivacyPolicy).performClick();
        WaiterWebView privacy = AppHost.open(AppHost.nextScreen());
        assertEquals(login.getString(R.string.privacy_terms), ((TextView) privacy.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void locationRefusedForGoodHidesTheLoginUntilItIsGranted() {
        // Built with setup only, and the permission request is awaited because it is made after
        // setup.
        org.robolectric.android.controller.ActivityController<LoginActivity> controller =
                org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        AppHost.await(() -> shadowOf(login).getLastRequestedPermission() != null);
        assertEquals(LoginActivity.MY_PERMISSION_ACCESS_FINE_LOCATION, shadowOf(login).getLastRequestedPermission().requestCode);

        // A first refusal: the system would ask again, so the app explains and asks again.
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        login.onRequestPermissionsResult(LoginActivity.MY_PERMISSION_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // With no rationale, the refusal is treated as final: the login button is hidden and
        // authorizeLocation is shown.
        shadowOf(login.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        login.onRequestPermissionsResult(LoginActivity.MY_PERMISSION_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, login.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.authorizeLocation).getVisibility());
        login.findViewById(R.id.accessParams).performClick();
        // accessParams opens the app's details page in the system settings.
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Granting coarse location alone is enough: after the resume the login button is visible
        // again and accessParams is not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        assertTrue(login.findViewById(R.id.accessParams).getVisibility() != View.VISIBLE);
    }
}
