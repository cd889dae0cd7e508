/*
 * Checks the profile home section of Main. Each test signs in by phone number through AppHost and
 * opens Main on the profile home fragment, then reads views or the screen a tap starts. open,
 * text, click and badgeDialogText share the controller and main fields, so open must run first,
 * and each later open replaces both fields. Navigation is checked on the intent AppHost.nextScreen
 * returns after a tap, and dialogs through ShadowDialog.getLatestDialog.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import love.waiter.android.activities.SubscriptionPlan;
import love.waiter.android.activities.TipsAdvantages;
import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.activities.infos.Profil;
import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.activities.tuto.SelfieTutoPre;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.dialogs.PremiumDialog;

/** The profile home: the header from the server, and where each entry leads. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ProfileHomeTest {

    /**
     * Kept so a test can drive the lifecycle again, as in the pause and resume that makes the
     * header read the tips once more.
     */
    private org.robolectric.android.controller.ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    /**
     * Passes didSelfie as an extra and returns only once the verification badge layout is visible,
     * so the header and badge checks that follow run after that point.
     */
    private Main open(String phone, boolean didSelfie) {
        AppHost.signIn(phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
        intent.putExtra("fragment", Main.PROFILE_HOME);
        intent.putExtra("didSelfie", didSelfie);
        controller = org.robolectric.Robolectric.buildActivity(Main.class, intent).setup().visible();
        main = controller.get();
        AppHost.await(() -> main.findViewById(R.id.badge_verified_layout).getVisibility() == View.VISIBLE);
        return main;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the class name of the screen the tap starts, read from the intent AppHost.nextScreen
     * returns.
     */
    private String click(int id) {
        main.findViewById(id).performClick();
        return AppHost.nextScreen().getComponent().getClassName();
    }

    /**
     * Taps the badge and reads the text view of the dialog it shows, so it is only meant for
     * states where the badge opens a dialog rather than a screen.
     */
    private String badgeDialogText() {
        main.findViewById(R.id.badge_verified).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void theHeaderShowsTheUserAndEachEntryOpensItsScreen() {
        open("+33600000001", false);
        assertEquals("Alice . ", text(R.id.firstname));
        assertTrue(text(R.id.Age).endsWith(" years"));
        // This user holds three tips, which the coins entry passes on below as the availableTips
        // extra.
        assertEquals("3 tips", text(R.id.tipsQty));
        assertEquals(View.VISIBLE, main.findViewById(R.id.become_premium).getVisibility());

        assertEquals(Profil.class.getName(), click(R.id.iconProfil));
        assertEquals(SubscriptionPlan.class.getName(), click(R.id.become_premium));
        assertEquals(InfosActivity.class.getName(), click(R.id.myInfos));
        main.findViewById(R.id.iconCriteria).performClick();
        assertEquals("ProfilAccueilFragment", AppHost.nextScreen().getStringExtra("referer"));
        main.findViewById(R.id.coins).performClick();
        assertEquals(3, AppHost.nextScreen().getIntExtra("availableTips", 0));
        // The three tips spent meanwhile (on messages before a match): none shown on coming back.
        String token = ((MyApplication) main.getApplication()).getAccessToken();
        for (String other : new String[]{"u10", "u12", "u5"}) {
            // Each message before a match spends one tip, so these three calls take the count from
            // 3 to 0, which the no_tips text and the 0 extra below confirm.
            AppHost.call("POST", "/api/users/u1/messageBeforeMatch?likeId=" + other + "&message=Hi&access_token=" + token, null);
        }
        // Pausing and resuming makes the header show the tips again, and the await polls until the
        // text becomes no_tips.
        controller.pause().resume();
        AppHost.await(() -> text(R.id.tipsQty).equals(main.getString(R.string.no_tips)));
        main.findViewById(R.id.coins).performClick();
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, AppHost.nextScreen().getIntExtra("availableTips", -1));

        assertEquals(SelfieTutoPre.class.getName(), click(R.id.iconPhotos));
        // After the photos icon is tapped, the value stored under "0" reads back as "1", and then
        // myPhotos opens the photo editor.
        assertEquals("1", SettingsStorage.getInstance(main).getAlreadyBeenInPhotoEdityActivity("0"));
        assertEquals(PhotosEditActivity.class.getName(), click(R.id.myPhotos));

        main.findViewById(R.id.parameters).performClick();
        Intent parameters = AppHost.nextScreen();
        assertEquals(MyParameters.class.getName(), parameters.getComponent().getClassName());
        // The default false means the check passes only if the extra is present and true for this
        // user opened with didSelfie false.
        assertTrue(parameters.getBooleanExtra("shouldShowSelfieLink", false));
    }

    @Test
    public void aVipFromItsSubscriptionSeesNoPremiumOfferAndBuysTipsInTheDialog() {
        open("+33600000002", false);
        // For this user the premium offer is hidden, and the coins entry shows the premium dialog
        // instead of starting a screen.
        assertEquals(View.GONE, main.findViewById(R.id.become_premium).getVisibility());
        main.findViewById(R.id.coins).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PremiumDialog);
    }

    /** What the verification badge does in each state (0 with and without a photo, 1, 2, 3 refused, 4 reverification). */
    @Test
    public void theBadgeFollowsTheVerificationState() {
        // Each open signs in another user and replaces main, and depending on the state the badge
        // either starts SelfieStep1 or shows a dialog whose text is checked.
        open("+33600000001", false);
        assertEquals(SelfieStep1.class.getName(), click(R.id.badge_verified));
        open("+33600000004", false);
        assertEquals(SelfieStep1.class.getName(), click(R.id.badge_verified));
        open("+33600000008", false);
        assertEquals(main.getString(R.string.verified_profile), text(R.id.badge_verified));
        assertEquals(main.getString(R.string.your_selfie_ok), badgeDialogText());
        open("+33600000009", false);
        assertEquals(main.getString(R.string.to_certify_your_profil), badgeDialogText());
        open("+33600000012", false);
        assertEquals(main.getString(R.string.checking_in_progress), text(R.id.badge_verified));
        assertEquals(main.getString(R.string.our_team_will_check), badgeDialogText());
        open("+33600000006", false);
        assertEquals(main.getString(R.string.verified_profile), text(R.id.badge_verified));
        assertEquals(main.getString(R.string.your_selfie_ok), badgeDialogText());
        // Only this last state also checks that the dialog's icon is visible.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.icone).getVisibility());
    }

    @Test
    public void afterASelfieTheTeamWillCheck() {
        // With didSelfie true, the dialog is already showing after opening, with no tap on the
        // badge.
        open("+33600000001", true);
        assertEquals(main.getString(R.string.our_team_will_check),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
    }
}
