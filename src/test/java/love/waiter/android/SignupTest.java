/*
 * Drives the signup screens under Robolectric through AppHost. stepThree picks woman and looking
 * for man on step 1, checks the extras step 1 passes on and opens step 3 from them. The main test
 * picks a birth date on the date screen and hands that screen's result back to step 3. It then
 * saves a first name and follows step 4 and the tutorial to the profile home, checking the user
 * details the save stored. The other tests cover a save that fails, the welcome's shortcut to the
 * profile, and the order of the first name checks.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import love.waiter.android.activities.infos.MyInfosEditDate;
import love.waiter.android.activities.inscription.InscriptionStep1;
import love.waiter.android.activities.inscription.InscriptionStep3;
import love.waiter.android.activities.inscription.InscriptionStep4;
import love.waiter.android.activities.tuto.Tuto;

/** Signup: gender and whom one looks for, first name and birth date, then the welcome. */
@RunWith(WaiterTestRunner.class)
public class SignupTest {

    @Before
    public void setUp() {
        AppHost.prepare();
        // Each test starts from AppHost.prepare and a sign-in with this number, before any screen
        // is opened.
        AppHost.signIn("+33655500001");
    }

    private static InscriptionStep3 stepThree() {
        InscriptionStep1 step1 = AppHost.open(InscriptionStep1.class);
        // Next starts disabled, so both choices must be clicked first; the intent it then starts
        // must carry gender F and lookingFor M.
        assertFalse(step1.findViewById(R.id.nextButton).isEnabled());
        step1.findViewById(R.id.genderWoman).performClick();
        step1.findViewById(R.id.lookingForMan).performClick();
        step1.findViewById(R.id.nextButton).performClick();
        Intent intent = AppHost.nextScreen();
        assertEquals("F", intent.getStringExtra("gender"));
        assertEquals("M", intent.getStringExtra("lookingFor"));
        // Step 3 is opened from the very intent step 1 started, so it receives the same extras.
        return AppHost.open(intent);
    }

    /**
     * Each call expects step 3 to refuse the name with a dialog; the text returned is that of the
     * latest dialog shown.
     */
    private static String alertAfterNext(InscriptionStep3 step3, String firstname) {
        ((EditText) step3.findViewById(R.id.editText)).setText(firstname);
        step3.findViewById(R.id.nextButton).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void signupSavesTheDetailsAndEndsOnTheTutorial() throws Exception {
        InscriptionStep3 step3 = stepThree();
        // Tapping the age field starts the date screen, with the inscription extra set to true.
        step3.findViewById(R.id.editAge).performClick();
        Intent pick = AppHost.nextScreen();
        assertTrue(pick.getBooleanExtra("inscription", false));
        MyInfosEditDate date = AppHost.open(pick);
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(1990, 2, 5);
        date.findViewById(R.id.validateButton).performClick();
        // The date screen's result code and intent are delivered to step 3 by hand, as they would
        // be on returning from that screen.
        shadowOf(step3).receiveResult(pick, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());

        ((EditText) step3.findViewById(R.id.editText)).setText("Zoé");
        step3.findViewById(R.id.nextButton).performClick();
        Intent step4Intent = AppHost.nextScreen();
        assertEquals(InscriptionStep4.class.getName(), step4Intent.getComponent().getClassName());
        // AppHost.user(null) gives the stored user; its _details object holds what step 3 saved
        // together with the two choices from step 1.
        JSONObject details = AppHost.user(null).getJSONObject("_details");
        assertEquals("Zoé", details.getString("firstname"));
        assertEquals("F", details.getString("gender"));
        assertEquals("M", details.getString("lookingFor"));
        assertTrue(details.getString("dob").startsWith("1990-03-0"));

        InscriptionStep4 step4 = AppHost.open(step4Intent);
        // The test waits until step 4 has a listener on the tutorial button before clicking it.
        AppHost.await(() -> step4.findViewById(R.id.buttonLaunchTuto).hasOnClickListeners());
        step4.findViewById(R.id.buttonLaunchTuto).performClick();
        Intent tutoIntent = AppHost.nextScreen();
        assertEquals(Tuto.class.getName(), tutoIntent.getComponent().getClassName());
        // The lookingFor choice from step 1 is still carried on to the tutorial.
        assertEquals("M", tutoIntent.getStringExtra("lookingFor"));

        Tuto tuto = AppHost.open(tutoIntent);
        tuto.findViewById(R.id.cross_close).performClick();
        Intent main = AppHost.nextScreen();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals(Main.PROFILE_HOME, main.getStringExtra("fragment"));
    }

    /** A refused save (an expired session) or a failed one (no network) keeps step 3 to try again; step 4 then waits for the details. */
    @Test
    public void aSaveThatDidNotHappenKeepsTheStep() {
        InscriptionStep3 step3 = stepThree();
        step3.findViewById(R.id.editAge).performClick();
        Intent pick = AppHost.nextScreen();
        MyInfosEditDate date = AppHost.open(pick);
        // Validating without moving the picker still returns a date, so only the save itself can
        // fail in the loop below.
        date.findViewById(R.id.validateButton).performClick();
        shadowOf(step3).receiveResult(pick, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        ((EditText) step3.findViewById(R.id.editText)).setText("Zoé");
        MyApplication app = (MyApplication) org.robolectric.RuntimeEnvironment.getApplication();
        String token = app.getAccessToken();
        // On the first pass only the token is refused and the unexpected error toast is awaited;
        // on the second AppHost is also offline and the connection error toast is awaited.
        app.setAccessToken("expired");
        for (int message : new int[]{R.string.toast_unexpected_error, R.string.connection_error}) {
            AppHost.offline(message == R.string.connection_error);
            step3.findViewById(R.id.nextButton).performClick();
            // The toast comes after the request, so it is awaited; then next must be enabled again
            // and no screen may have been started.
            AppHost.await(() -> step3.getString(message).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(step3.findViewById(R.id.nextButton).isEnabled());
            assertNull(AppHost.pendingScreen());
        }
        AppHost.offline(false);

        // Step 4 is opened here without a saved profile; 700 ms are let pass in AppHost.await, and
        // the tutorial click must still start nothing.
        InscriptionStep4 step4 = AppHost.open(new Intent(app, InscriptionStep4.class));
        long until = System.currentTimeMillis() + 700;
        AppHost.await(() -> System.currentTimeMillis() > until);
        step4.findViewById(R.id.buttonLaunchTuto).performClick();
        assertNull(AppHost.pendingScreen());
        // With the real token back, the same step 3 saves and moves on to step 4, so the failed
        // tries left it usable.
        app.setAccessToken(token);
        step3.findViewById(R.id.nextButton).performClick();
        assertEquals(InscriptionStep4.class.getName(), AppHost.nextScreen().getComponent().getClassName());
    }

    @Test
    public void theWelcomeCanGoStraightToTheProfile() {
        // Step 4 opened straight with inscription true; goToProfile must start Main on the profile
        // home with needUpdateOnResume set.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InscriptionStep4.class);
        intent.putExtra("inscription", true);
        InscriptionStep4 step4 = AppHost.open(intent);
        step4.findViewById(R.id.goToProfile).performClick();
        Intent main = AppHost.nextScreen();
        assertEquals(Main.PROFILE_HOME, main.getStringExtra("fragment"));
        assertTrue(main.getBooleanExtra("needUpdateOnResume", false));
    }

    /** The checks of the first name and birth date, in the order they run. */
    @Test
    public void theFirstNameAndBirthDateRules() {
        InscriptionStep3 step3 = stepThree();
        // The name checks run before the date check: one character is too short, and
        // Maximiliana-Josephine (21 characters) is over the length limit.
        assertEquals(step3.getString(R.string.firstname_atleast_2chars), alertAfterNext(step3, "A"));
        assertEquals(step3.getString(R.string.firstname_max_chars), alertAfterNext(step3, "Maximiliana-Josephine"));
        // A digit is refused; Anne Marie Louise, at 17 characters, passes the length checks yet is
        // refused for its characters.
        assertEquals(step3.getString(R.string.firstname_authorized_chars), alertAfterNext(step3, "Jean2"));
        assertEquals(step3.getString(R.string.firstname_authorized_chars), alertAfterNext(step3, "Anne Marie Louise"));
        // Jean-Paul passes every name check with its hyphen, so only the missing birth date is
        // reported.
        assertEquals(step3.getString(R.string.fill_birthdate), alertAfterNext(step3, "Jean-Paul"));
    }
}
