/*
 * Tests the choice page inside Main. Each adapter item's view type is read as a ChoicePageType to
 * get the list of cards, and tests assert that list, the cards' texts and the intents their clicks
 * start. Server state is set up first with route, which calls the signed-in user's REST paths with
 * the access token; open then builds Main and waits for the cards. open sets the fields main and
 * list, which card, view, choose and cards all read, so open must come first. setUp marks today's
 * selfie prompt as already shown, and the two selfie tests clear that mark.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import love.waiter.android.activities.SubscriptionPlan;
import love.waiter.android.activities.infos.Profil;
import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.common.utils.events.DiscoverLikeEvent;
import love.waiter.android.common.utils.events.NotificationEvent;
import love.waiter.android.enums.ChoicePageType;
import love.waiter.android.helpers.TimeDateHelper;

import static love.waiter.android.enums.ChoicePageType.*;

/** The choice page: the status cards, today's profile, the profiles seen, and their buttons. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ChoicePageTest {

    private MyApplication app;
    private Main main;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppHost.prepare();
        // route reads the user id and access token from this instance.
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The daily selfie prompt is tested on its own.
        SettingsStorage.getInstance(app).setSelfieDateShowed(TimeDateHelper.getDateConvertedInStringDMY());
    }

    private void route(String method, String path, String body) {
        // The token is joined with "&" when the path already has a query:
        // "/dailySearch?useCoupDouble=true" gets "&access_token=…", while "/launchSearch" gets
        // "?access_token=…".
        AppHost.call(method, "/api/users/" + app.getCurrentUserId() + path + (path.contains("?") ? "&" : "?")
                + "access_token=" + app.getAccessToken(), body);
    }

    /** Main on the choice page, once a reload has built the cards. */
    private List<ChoicePageType> open() {
        main = AppHost.open(Main.class);
        list = main.findViewById(R.id.viewedProfiles);
        // Waits until the list is shown, the adapter is non-empty and at least one child is laid
        // out, so card views can be found.
        AppHost.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0
                && list.getChildCount() > 0);
        return cards();
    }

    private List<ChoicePageType> cards() {
        List<ChoicePageType> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Relies on each view type being the ordinal of a ChoicePageType.
            types.add(ChoicePageType.values()[list.getAdapter().getItemViewType(i)]);
        }
        return types;
    }

    private View card(ChoicePageType type) {
        // indexOf gives the first card of that type, so callers only ask for a type they know is
        // present.
        return view(cards().indexOf(type));
    }

    /** The card at a position, scrolled into view. */
    private View view(int position) {
        // Scrolls, then searches the laid-out children for one at that adapter position, retrying
        // because the layout after a scroll happens later.
        list.scrollToPosition(position);
        View[] found = new View[1];
        AppHost.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAdapterPosition(list.getChildAt(i)) == position) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private String title(int position) {
        return text(view(position).findViewById(R.id.cardTitle));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void choose(ChoicePageType type, int choice) {
        // The choice index 0, 1 or 2 selects choice1, choice2 or choice3.
        card(type).findViewById(new int[]{R.id.choice1, R.id.choice2, R.id.choice3}[choice]).performClick();
    }

    /** The ids of the buttons a dialog shows. */
    private static List<Integer> buttons(View view) {
        List<Integer> ids = new ArrayList<>();
        // Walks the tree and collects visible Button ids. A hidden ViewGroup adds nothing, even if
        // its own children are marked visible.
        if (view.getVisibility() == View.VISIBLE && view instanceof android.widget.Button) {
            ids.add(view.getId());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ids.addAll(buttons(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return ids;
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void todaysProfileTheCountdownAndTheProfilesSeenAreShown() {
        AppHost.signIn("+33600000001");
        // A search and then a daily search with a coup double lead to a state with today's
        // profile, the countdown and the profiles seen.
        route("POST", "/launchSearch", null);
        route("POST", "/dailySearch?useCoupDouble=true", null);
        List<ChoicePageType> cards = open();
        assertEquals(Arrays.asList(DAILY_TITLE, DAILY, DAILY_DISCARD_RELAUNCH_BUTTON, COUNTDOWN_TIMER, DISCOVER_LIKES,
                PROFILE_TITLE, PROFILE), cards);
        assertEquals("Karim", ((TextView) card(DAILY).findViewById(R.id.cardTitle)).getText().toString());
        assertEquals("Bruno", ((TextView) card(PROFILE).findViewById(R.id.cardTitle)).getText().toString());
        assertTrue(((TextView) card(COUNTDOWN_TIMER)).getText().toString().startsWith("Next profile in"));
        GridLayoutManager.SpanSizeLookup spans = ((GridLayoutManager) list.getLayoutManager()).getSpanSizeLookup();
        // A seen profile takes one span, while today's profile takes three.
        assertEquals(1, spans.getSpanSize(cards.indexOf(PROFILE)));
        assertEquals(3, spans.getSpanSize(cards.indexOf(DAILY)));

        card(DAILY).performClick();
        Intent daily = AppHost.nextScreen();
        assertTrue(daily.getBooleanExtra("daily", false));
        assertEquals("u8", daily.getStringExtra("userId"));
        // Unlike a seen profile, today's profile is opened without a position.
        assertFalse(daily.hasExtra("position"));

        // A seen profile opens for a second chance; removed there, its card goes.
        card(PROFILE).performClick();
        Intent profile = AppHost.nextScreen();
        assertEquals(Profil.class.getName(), screen(profile));
        assertTrue(profile.getBooleanExtra("2ndChance", false));
        assertEquals("u2", profile.getStringExtra("userId"));
        // Builds the result Profil would return after removing the profile, reusing the position
        // it was opened with, and delivers it as the VIEW_PROFILE request.
        Intent result = new Intent().putExtra("position", profile.getIntExtra("position", 0)).putExtra("needUpdateOnResume", true);
        shadowOf(main).receiveResult(profile, ChoicePageModelResult.VIEW_PROFILE, result);
        // With no seen profile left the page empties, and reloads when it is shown again.
        AppHost.await(() -> cards().isEmpty());

    }

    /** Nora has seen 70 profiles, one of them blocked: two pages, each loaded once, under today's profile. */
    @Test
    public void theSecondPageOfProfilesSeenComesUnderTodaysProfile() {
        AppHost.signIn("+33600000013");
        route("POST", "/launchSearch", null);
        open();
        // The first page brings 63 PROFILE cards. Scrolling to the end fetches the second, giving
        // 69: 70 seen minus the blocked one.
        AppHost.await(() -> java.util.Collections.frequency(cards(), PROFILE) == 63);
        assertTrue(cards().contains(DAILY));
        AppHost.await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return java.util.Collections.frequency(cards(), PROFILE) == 69;
        });

        // A profile the second page brought opens with its name and age; taken out ("No"), its card goes, and
        // however far one scrolls no page comes again.
        int last = cards().lastIndexOf(PROFILE);
        String name = title(last);
        view(last).performClick();
        Intent profile = AppHost.nextScreen();
        // The real Profil is started from the intent, so the result handed back below is the one
        // its own code set.
        Profil profil = AppHost.open(profile);
        AppHost.await(() -> name.equals(text(profil.findViewById(R.id.firstname))));
        assertTrue(text(profil.findViewById(R.id.age)).matches("\\d+ years"));
        profil.findViewById(R.id.noProceed).performClick();
        // Confirms the removal in the dialog that "No" opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        AppHost.await(profil::isFinishing);
        // Passes Profil's actual result code and intent back to Main.
        shadowOf(main).receiveResult(profile, shadowOf(profil).getResultCode(), shadowOf(profil).getResultIntent());
        long until = System.currentTimeMillis() + 1000;
        // Keeps scrolling to the end for a full second, the time any further page load would have
        // to show up.
        AppHost.await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return System.currentTimeMillis() > until;
        });
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < cards().size(); i++) {
            if (cards().get(i) == PROFILE) {
                names.add(title(i));
            }
        }
        // 69 minus the removed card gives 68. The 68 distinct names show that no page was added
        // twice.
        assertEquals(68, java.util.Collections.frequency(cards(), PROFILE));
        assertEquals(68, names.size());
        assertFalse(names.contains(name));

        // Today's profile discarded: the page reloads, its pages from the first, with Bruno in the place of the one taken out.
        list.scrollToPosition(0);
        choose(DAILY_DISCARD_RELAUNCH_BUTTON, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.discardButton).performClick();
        // The reload starts again from the first page of 63. The second page then brings the count
        // back to 69, because another profile fills the removed one's place.
        AppHost.await(() -> !cards().contains(DAILY) && java.util.Collections.frequency(cards(), PROFILE) == 63);
        AppHost.await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return java.util.Collections.frequency(cards(), PROFILE) == 69;
        });
    }

    /** Not a test: the result code Profil sends back. */
    private interface ChoicePageModelResult {
        int VIEW_PROFILE = love.waiter.android.fragments.suggestions.ChoicePageModel.VIEW_PROFILE;
    }

    @Test
    public void theDailyButtonsDependOnTheCoupDouble() throws Exception {
        // Without a coup double: the dialog offers no search again, only the discard, which empties today's profile.
        AppHost.signIn("+33600000003");
        route("POST", "/launchSearch", null);
        open();
        card(DAILY_DISCARD_RELAUNCH_BUTTON).findViewById(R.id.choice1).performClick();
        // Collects the visible buttons from the dialog's root view; only the discard button is
        // offered.
        assertEquals(Arrays.asList(R.id.discardButton), buttons(ShadowDialog.getLatestDialog().findViewById(R.id.title).getRootView()));
        ShadowDialog.getLatestDialog().findViewById(R.id.discardButton).performClick();
        AppHost.await(() -> !cards().contains(DAILY));
        // The server's user record confirms the discard emptied lastReturnedProfiles.
        assertEquals(0, AppHost.user(null).getJSONArray("lastReturnedProfiles").length());
        // Then the coup double button: the dialog only says there is none left.
        AppHost.await(() -> cards().contains(COUP_DOUBLE_BUTTON));
        choose(COUP_DOUBLE_BUTTON, 0);
        // The empty list shows this dialog has no buttons at all, only its text.
        assertEquals(new ArrayList<Integer>(), buttons(ShadowDialog.getLatestDialog().findViewById(R.id.title).getRootView()));
        assertEquals(app.getString(R.string.coup_double_dialog_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());

        // With a coup double (or VIP): another search, spending it.
        AppHost.signIn("+33600000001");
        route("POST", "/launchSearch", null);
        open();
        card(DAILY_DISCARD_RELAUNCH_BUTTON).findViewById(R.id.choice1).performClick();
        Intent search = AppHost.nextScreen();
        assertEquals(SearchInProgressScreen.class.getName(), screen(search));
        // With a coup double available, the choice starts a search that spends it.
        assertTrue(search.getBooleanExtra("useCoupDouble", false));

        // Coup double used today: the same button only discards.
        route("POST", "/dailySearch?useCoupDouble=true", null);
        open();
        card(DAILY_DISCARD_RELAUNCH_BUTTON).findViewById(R.id.choice1).performClick();
        AppHost.await(() -> !cards().contains(DAILY));
    }

    @Test
    public void discoveringLikesSpendsTwoTipsEachAndOpensTheMessages() throws Exception {
        AppHost.signIn("+33600000001");
        route("POST", "/launchSearch", null);
        open();
        card(DISCOVER_LIKES).findViewById(R.id.choice1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDiscover).performClick();
        Intent messages = AppHost.nextScreen();
        assertEquals(Main.MESSAGING, messages.getStringExtra("fragment"));
        JSONObject user = AppHost.user(null);
        // The user record read from the server after discovering.
        assertEquals(1, user.getInt("tips"));
        assertEquals(2, user.getInt("notificationsQty"));

        // One tip left: the dialog offers premium instead.
        open();
        card(DISCOVER_LIKES).findViewById(R.id.choice1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDiscover).performClick();
        // With one tip left, fewer than the two a discovery costs, the button leads to
        // SubscriptionPlan.
        assertEquals(SubscriptionPlan.class.getName(), screen(AppHost.nextScreen()));
    }

    @Test
    public void aBlockedUserWhoDiscoversIsSentToTheBlockedScreen() {
        AppHost.signIn("+33600000002");
        // One account chooses u11, and u11 then signs in, buys tips and searches. Its discovery
        // then lands on BlockedWelcome.
        route("POST", "/choose", "{\"msg\":{\"choosenId\":\"u11\",\"price\":0,\"secondChance\":false}}");
        AppHost.signIn("+33600000011");
        route("POST", "/purchases", "{\"productId\":\"sku_v2_10_tips\",\"purchaseToken\":\"t-blocked\"}");
        route("POST", "/launchSearch", null);
        open();
        card(DISCOVER_LIKES).findViewById(R.id.choice1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDiscover).performClick();
        assertEquals(BlockedWelcome.class.getName(), screen(AppHost.nextScreen()));
    }

    /** Which status card reloadData picks, and where each of its choices leads. */
    @Test
    public void theStatusCardFollowsTheLastSearch() {
        AppHost.signIn("+33600000001");
        // An account with no search yet gets only FIRST_SEARCH; its three choices lead to a
        // search, the criteria and the user's own profile.
        assertEquals(Arrays.asList(FIRST_SEARCH), open());
        choose(FIRST_SEARCH, 0);
        assertEquals(SearchInProgressScreen.class.getName(), screen(AppHost.nextScreen()));
        choose(FIRST_SEARCH, 1);
        assertEquals(MyCriteria.class.getName(), screen(AppHost.nextScreen()));
        choose(FIRST_SEARCH, 2);
        assertTrue(AppHost.nextScreen().getBooleanExtra("myProfile", false));

        // A search that found nobody, then a visit: oops (nothing seen yet).
        AppHost.signIn("+33622222222");
        route("PATCH", "/details", "{\"firstname\":\"Yann\",\"gender\":\"M\",\"lookingFor\":\"F\",\"dob\":\"1990-1-1 12:00:00\"}");
        // An age range of 80 to 99 makes the search find nobody. The visit recorded right after
        // turns the status into OOPS.
        route("PATCH", "/searchCriteria", "{\"minAge\":80,\"maxAge\":99}");
        route("POST", "/launchSearch", null);
        route("POST", "/lastVisit?minutesAgo=0", null);
        assertEquals(Arrays.asList(OOPS), open());
        choose(OOPS, 0);
        assertEquals(MyCriteria.class.getName(), screen(AppHost.nextScreen()));
        choose(OOPS, 1);
        assertEquals(InfosActivity.class.getName(), screen(AppHost.nextScreen()));

        // The criteria changed after that search: relaunch.
        route("PATCH", "/searchCriteria", "{\"minAge\":20}");
        assertEquals(Arrays.asList(RELAUNCH_NO_PROFILES), open());
        choose(RELAUNCH_NO_PROFILES, 0);
        assertEquals(SearchInProgressScreen.class.getName(), screen(AppHost.nextScreen()));
        choose(RELAUNCH_NO_PROFILES, 1);
        assertEquals(MyCriteria.class.getName(), screen(AppHost.nextScreen()));
    }

    @Test
    public void theRateDialogComesAtNineProfilesSeenThenTheSelfie() {
        // Clears the selfie mark so the selfie prompt can follow the rate dialog.
        SettingsStorage.getInstance(app).setSelfieDateShowed(null);
        AppHost.signIn("+33600000010");
        open();
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rate) != null);
        // Showing the dialog stores "y", so it is not shown again.
        assertEquals("y", SettingsStorage.getInstance(app).getRateDialogShowed());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing the rate dialog is what lets the selfie screen start.
        Intent selfie = AppHost.nextScreen();
        assertEquals(SelfieStep1.class.getName(), screen(selfie));
        assertEquals("Lucas", selfie.getStringExtra("firstname"));
    }

    @Test
    public void theSelfieIsAskedOnlyOfUnverifiedUsersWithAPhoto() {
        SettingsStorage.getInstance(app).setSelfieDateShowed(null);
        AppHost.signIn("+33600000007");
        open();
        Intent selfie = AppHost.nextScreen();
        assertEquals(SelfieStep1.class.getName(), screen(selfie));

        AppHost.signIn("+33600000012");
        open();
        AppHost.await(() -> list.getAdapter().getItemCount() > 0);
        // For this account no screen is pending once the cards are built.
        assertTrue(AppHost.pendingScreen() == null);
    }

    @Test
    public void eventsAddTheDiscoverCardAndReloadThePage() {
        AppHost.signIn("+33600000003");
        route("POST", "/launchSearch", null);
        List<ChoicePageType> before = open();
        assertFalse(before.contains(DISCOVER_LIKES));
        // The event adds the discover card, and its text carries the count given to the event.
        EventBus.getDefault().post(new DiscoverLikeEvent(2));
        AppHost.await(() -> cards().contains(DISCOVER_LIKES));
        assertEquals("2 people liked you", ((TextView) card(DISCOVER_LIKES).findViewById(R.id.cardText)).getText().toString());

        EventBus.getDefault().post(new NotificationEvent());
        // The notification reloads the page from the server, which drops the added card and
        // restores the earlier list.
        AppHost.await(() -> !cards().contains(DISCOVER_LIKES) && list.getAdapter().getItemCount() > 0);
        assertEquals(before, cards());
    }
}
