/*
 * Covers what surrounds Main's sections: the search screen and its daily search, Main opening the
 * requested fragment and switching sections from its top bar, notification clicks delivered
 * through OneSignal, and returning from the background. Each test signs in a user through AppHost,
 * opens screens and checks where they lead through the intent AppHost.nextScreen returns, or
 * checks the server's user record through AppHost.user. The app field holds the application, so
 * tests can read its access token and set wasInBackground.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import love.waiter.android.activities.TipsOfferNonSubscribers;
import love.waiter.android.activities.chat.ChatWindow;
import love.waiter.android.activities.tuto.Tuto;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.fragments.MessagingFragment;
import love.waiter.android.fragments.ProfilAccueilFragment;

/** The shell around the sections: the daily search, Main and its top bar, notifications, coming back. */
@RunWith(WaiterTestRunner.class)
public class ShellTest {

    private MyApplication app;

    @Before
    public void setUp() {
        AppHost.prepare();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the search screen with the useCoupDouble extra and checks its welcome text when that
     * extra is true. It then advances the main looper clock by three seconds so the screen's
     * delayed step runs, and returns the screen that step starts.
     */
    private static Intent searchInProgress(boolean useCoupDouble) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchInProgressScreen.class);
        intent.putExtra("useCoupDouble", useCoupDouble);
        SearchInProgressScreen screen = AppHost.open(intent);
        if (useCoupDouble) {
            assertEquals(screen.getString(R.string.go_again), ((TextView) screen.findViewById(R.id.welcomeText)).getText().toString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return AppHost.nextScreen();
    }

    @Test
    public void theSearchScreenRunsTheDailySearchThenShowsTheChoicePage() throws Exception {
        AppHost.signIn("+33600000001");
        Intent main = searchInProgress(false);
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals(Main.CHOICE_PAGE, main.getStringExtra("fragment"));
        JSONObject user = AppHost.user(null);
        // The daily search stores the returned profiles on the user record, and u2 comes first for
        // this user.
        assertEquals("u2", user.getJSONArray("lastReturnedProfiles").getJSONObject(0).getString("id"));

        // With coup double, the count drops to 0, lastCoupDouble is set and u8 comes first
        // instead.
        searchInProgress(true);
        user = AppHost.user(null);
        assertEquals(0, user.getInt("coupDouble"));
        assertFalse(user.isNull("lastCoupDouble"));
        assertEquals("u8", user.getJSONArray("lastReturnedProfiles").getJSONObject(0).getString("id"));
    }

    @Test
    public void mainShowsTheAskedSectionAndTheTopBarSwitchesThem() {
        AppHost.signIn("+33600000001");
        Intent intent = new Intent(app, Main.class);
        intent.putExtra("fragment", Main.MESSAGING);
        Main main = AppHost.open(intent);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof MessagingFragment);

        // The profile button swaps the fragment in mainContent, and the idle lets that transaction
        // run before the check.
        main.findViewById(R.id.profileButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContent) instanceof ProfilAccueilFragment);

        TextView badge = main.findViewById(R.id.notifsQty);
        // The notification count appears after setup, so the test waits for the badge before
        // reading 3.
        AppHost.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());

        main.findViewById(R.id.tutoButton).performClick();
        Intent tutoIntent = AppHost.nextScreen();
        // The referer extra tells the tutorial it was opened from the top bar.
        assertEquals("TopBarFragment", tutoIntent.getStringExtra("referer"));
        Tuto tuto = AppHost.open(tutoIntent);
        tuto.findViewById(R.id.cross_close).performClick();
        // The cross finishes the tutorial and starts no other screen.
        assertTrue(tuto.isFinishing());
        assertNull(AppHost.pendingScreen());
    }

    @Test
    public void theTipsOfferOpensOnceAfterASignInFlagsIt() {
        AppHost.signIn("+33600000005");
        // The splash screen's next screen is only drained here; the check is that opening the
        // splash set the tips offer flag for this user.
        AppHost.open(SplashScreen.class);
        AppHost.nextScreen();
        assertTrue(SettingsStorage.getInstance(app).getShouldShowTipsOffer());

        // With the flag set, Main starts the offer. Opening the offer clears the flag, so the
        // second Main must not start it again.
        AppHost.open(Main.class);
        Intent offer = AppHost.nextScreen();
        assertEquals(TipsOfferNonSubscribers.class.getName(), offer.getComponent().getClassName());
        AppHost.open(offer);
        AppHost.open(Main.class);
        // Drains every pending screen and checks that none of them is the offer.
        for (Intent next; (next = AppHost.pendingScreen()) != null; ) {
            assertNotEquals(TipsOfferNonSubscribers.class.getName(), next.getComponent().getClassName());
        }
    }

    private Intent clickNotification(String json) throws Exception {
        // A null json passes null to deliverClick, not an empty object.
        OneSignal.getNotifications().deliverClick(json == null ? null : new JSONObject(json));
        return AppHost.nextScreen();
    }

    /** Where each notification target leads (redirect). */
    @Test
    public void aNotificationClickLandsWhereItsTargetSays() throws Exception {
        AppHost.signIn("+33600000001");
        // The target field picks the section. fromNotif is set for known and unknown targets, but
        // not for a payload that has no target.
        Intent intent = clickNotification("{\"target\":\"MessagesHome\"}");
        assertEquals(Main.MESSAGING, intent.getStringExtra("fragment"));
        assertTrue(intent.getBooleanExtra("fromNotif", false));
        assertEquals(Main.CHOICE_PAGE, clickNotification("{\"target\":\"ChoicePage\"}").getStringExtra("fragment"));
        // A ProfilAccueil target passes the payload's id on as selfieVerifStatus.
        intent = clickNotification("{\"target\":\"ProfilAccueil\",\"id\":\"2\"}");
        assertEquals(Main.PROFILE_HOME, intent.getStringExtra("fragment"));
        assertEquals("2", intent.getStringExtra("selfieVerifStatus"));
        assertEquals(SplashScreen.class.getName(), clickNotification("{\"target\":\"unblocked\"}").getComponent().getClassName());
        // An unknown target falls back to the choice page.
        intent = clickNotification("{\"target\":\"elsewhere\"}");
        assertEquals(Main.CHOICE_PAGE, intent.getStringExtra("fragment"));
        assertTrue(intent.getBooleanExtra("fromNotif", false));
        intent = clickNotification("{\"id\":\"u6\"}");
        assertEquals(Main.CHOICE_PAGE, intent.getStringExtra("fragment"));
        assertFalse(intent.hasExtra("fromNotif"));
        // A click with no payload at all leads to the profile home.
        assertEquals(Main.PROFILE_HOME, clickNotification(null).getStringExtra("fragment"));

        // A Chat target opens the chat with the other user's id and first name and the signed-in
        // user's photo path.
        intent = clickNotification("{\"target\":\"Chat\",\"id\":\"u6\"}");
        assertEquals(ChatWindow.class.getName(), intent.getComponent().getClassName());
        assertEquals("u6", intent.getStringExtra("userId"));
        assertEquals("Hugo", intent.getStringExtra("firstname"));
        assertTrue(intent.getStringExtra("myPhoto").startsWith("/uploads/alice_1"));

        // A blocked user lands on BlockedWelcome whatever the target says.
        AppHost.signIn("+33600000011");
        assertEquals(BlockedWelcome.class.getName(), clickNotification("{\"target\":\"ChoicePage\"}").getComponent().getClassName());
    }

    @Test
    public void comingBackAfterAnHourGoesThroughTheSplashScreen() {
        AppHost.signIn("+33600000001");
        // A last visit 10 minutes ago is under an hour and opens nothing; 90 minutes ago sends the
        // user through the splash screen.
        for (int minutesAgo : new int[]{10, 90}) {
            AppHost.call("POST", "/api/users/u1/lastVisit?minutesAgo=" + minutesAgo + "&access_token=" + app.getAccessToken(), null);
            // Marks the app as having been in the background, so opening the screen makes it check
            // the last visit.
            app.wasInBackground = true;
            AppHost.open(BlockedWelcome.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (minutesAgo == 10) {
                // The flag is cleared once the check is done. The next await lets one second of
                // wall-clock time pass so that a late start would still be caught.
                AppHost.await(() -> !app.wasInBackground);
                long deadline = System.currentTimeMillis() + 1000;
                AppHost.await(() -> System.currentTimeMillis() > deadline);
                assertNull(AppHost.pendingScreen());
            } else {
                assertEquals(SplashScreen.class.getName(), AppHost.nextScreen().getComponent().getClassName());
            }
        }
    }
}
