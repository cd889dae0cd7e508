/*
 * Robolectric tests open the profile screen the way each caller does, then check what it shows and
 * where each action leads. open() signs in a phone's user and builds the activity through an
 * ActivityController, so a test can pause and resume it. It passes a userId (null for the user's
 * own profile), a position of 5, and flags: "from" becomes the string extra from=chatWindow, and
 * any other flag becomes a true boolean extra. Destinations are read through AppHost.nextScreen or
 * pendingScreen, and server effects are checked through AppHost.call with the app's access token.
 * Tests call open() once per case, so profil and controller always refer to the latest screen.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import love.waiter.android.activities.SubscriptionPlan;
import love.waiter.android.activities.TipsForSubscribersActivity;
import love.waiter.android.activities.chat.ChatWindow;
import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.activities.infos.Profil;
import love.waiter.android.activities.tuto.SelfieTutoPre;
import love.waiter.android.dialogs.PremiumDialog;
import love.waiter.android.dialogs.UserReportDialog;
import love.waiter.android.fragments.suggestions.ChoicePageModel;

/** A profile as its callers open it: what it shows, and where each of its buttons leads. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ProfilTest {

    /**
     * The controller is kept so a test can drive the lifecycle, for example pausing and resuming;
     * profil is its activity.
     */
    private ActivityController<Profil> controller;
    private Profil profil;

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    /** Signs the phone's user in and opens a profile with its caller's extras; returns once it shows. */
    private Profil open(String phone, String userId, String... flags) {
        AppHost.signIn(phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Profil.class);
        intent.putExtra("userId", userId);
        intent.putExtra("position", 5);
        for (String flag : flags) {
            if (flag.equals("from")) {
                intent.putExtra("from", "chatWindow");
            } else {
                intent.putExtra(flag, true);
            }
        }
        // setup() creates, starts and resumes the activity, and visible() attaches its window, so
        // clicks and view lookups work.
        controller = Robolectric.buildActivity(Profil.class, intent).setup().visible();
        profil = controller.get();
        // The wait ends once the firstname view exists, which is how open() knows the profile
        // shows.
        AppHost.await(() -> profil.findViewById(R.id.firstname) != null);
        return profil;
    }

    /** Lets every answer in flight arrive (the profile loads twice when the device is known). */
    private static void settle() {
        // There is no condition to wait on here, so this polls for a fixed 700 ms of wall-clock
        // time while replies are processed.
        long until = System.currentTimeMillis() + 700;
        AppHost.await(() -> System.currentTimeMillis() > until);
    }

    private String text(int id) {
        return ((TextView) profil.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return profil.findViewById(id).getVisibility();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private Intent click(int id) {
        profil.findViewById(id).performClick();
        return AppHost.nextScreen();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private int slides() {
        ViewPagerEx pager = profil.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // The slider's pager is wrapped in an InfinitePagerAdapter that loops its pages;
        // getRealCount gives the number of photos rather than the looped count.
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealCount();
    }

    private void awaitResult() {
        // Finishing shows the screen has set its result and is closing.
        AppHost.await(profil::isFinishing);
    }

    @Test
    public void anotherUsersProfileShowsEachThingOnceWhenTheDeviceIsKnown() {
        open("+33600000001", "u2", "daily");
        settle();
        // Back on the screen: the device is known now, so the profile loads twice.
        controller.pause().resume();
        settle();
        assertEquals("Bruno", text(R.id.firstname));
        // The age is shown as digits followed by " years".
        assertTrue(text(R.id.age).matches("\\d+ years"));
        assertEquals(profil.getString(R.string.choose_him), text(R.id.chooseButton));
        ViewGroup tags = profil.findViewById(R.id.tags);
        Set<String> distinct = new HashSet<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            distinct.add(((TextView) tags.getChildAt(i)).getText().toString());
        }
        // More than three tags ensures there is something to duplicate. The next assertion then
        // proves no tag text appears twice, despite the second load.
        assertTrue(tags.getChildCount() > 3);
        assertEquals(distinct.size(), tags.getChildCount());
        // Exactly three slides shows the second load did not add the photos again.
        assertEquals(3, slides());
        assertEquals(View.VISIBLE, visibility(R.id.textViewPersonality));
        assertFalse(text(R.id.loisirsList).isEmpty());
        assertEquals(View.VISIBLE, visibility(R.id.linearLayoutNotation));
        assertEquals(View.VISIBLE, visibility(R.id.reportUser));
        assertEquals(View.GONE, visibility(R.id.buttonAddInfos));
        // The verified badge is hidden for u2; for u6, aMatchIsWrittenToOrDeleted checks it is
        // shown.
        assertEquals(View.GONE, visibility(R.id.rl_badge_verified));

        profil.findViewById(R.id.cross_close).performClick();
        // Closing with the cross sets VIEW_PROFILE as the result code.
        assertEquals(ChoicePageModel.VIEW_PROFILE.intValue(), shadowOf(profil).getResultCode());
    }

    @Test
    public void theOwnProfileOpensItsEditors() throws Exception {
        open("+33600000001", null, "myProfile");
        // On the user's own profile, rating is hidden and the edit button is shown.
        assertEquals(View.GONE, visibility(R.id.linearLayoutNotation));
        assertEquals(View.VISIBLE, visibility(R.id.profile_modif_infos_photo));
        assertEquals(InfosActivity.class.getName(), screen(click(R.id.buttonAddInfos)));
        assertEquals("hobbies", click(R.id.hobbyQuestion).getStringExtra("tab"));
        Intent personalities = click(R.id.personalityQuestion);
        assertEquals(MyHobbiesEdit.class.getName(), screen(personalities));
        assertEquals("personalities", personalities.getStringExtra("criteria"));
        // The expected ids are rebuilt in the server's order, because the comparison below is an
        // ordered List equality against the valNum extra.
        JSONObject details = AppHost.user(null).getJSONObject("_details");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < details.getJSONArray("personalities").length(); i++) {
            ids.add(details.getJSONArray("personalities").getJSONObject(i).getInt("id"));
        }
        assertEquals(ids, personalities.getSerializableExtra("valNum"));

        // Taps closer than a second apart count once (the device's clock starts near 0 here).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The edit button opens a chooser dialog, and its profile icon leads to the info editor.
        profil.findViewById(R.id.profile_modif_infos_photo).performClick();
        dialog().findViewById(R.id.ico_profil).performClick();
        assertEquals(InfosActivity.class.getName(), screen(AppHost.nextScreen()));
        // The first visit to the photos shows the tutorial, the next ones the photos.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        profil.findViewById(R.id.profile_modif_infos_photo).performClick();
        // The photo icon is tapped for the first time here, so it leads to the tutorial.
        dialog().findViewById(R.id.ico_photo).performClick();
        assertEquals(SelfieTutoPre.class.getName(), screen(AppHost.nextScreen()));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        profil.findViewById(R.id.profile_modif_infos_photo).performClick();
        // On this second visit, the photo label leads to the photos screen itself.
        dialog().findViewById(R.id.labelPhoto).performClick();
        assertEquals(PhotosEditActivity.class.getName(), screen(AppHost.nextScreen()));
    }

    @Test
    public void anOwnProfileWithoutPhotoLeadsToTheTutorial() {
        // This phone's user has no photos, so the slider is hidden and a no-photo button stands in
        // its place.
        open("+33600000009", null, "myProfile");
        assertEquals(View.GONE, visibility(R.id.slider));
        Intent tutorial = click(R.id.no_photo);
        assertEquals(SelfieTutoPre.class.getName(), screen(tutorial));
        // The default is true, so this passes only if the tutorial receives an explicit false.
        assertFalse(tutorial.getBooleanExtra("hasUploads", true));
        assertEquals("F", tutorial.getStringExtra("gender"));
    }

    /** Writes to Alice as Bruno would, from his own session on the server. */
    private static void brunoWritesToAlice() throws Exception {
        // This logs user u2 in through the phone endpoint, apart from the app's own session. The
        // id field of the reply serves as the access token for sending u1 a message before any
        // match.
        String token = new JSONObject(AppHost.call("POST", "/api/auth/phone", "{\"token\":\"phone-v1:+33600000002\"}")).getString("id");
        AppHost.call("POST", "/api/users/u2/messageBeforeMatch?likeId=u1&message=Hi&access_token=" + token, null);
    }

    @Test
    public void aChoiceEndsOnTheResultItsStatusGives() throws Exception {
        // Karim liked Alice: a match, and its result leads to the chat.
        open("+33600000001", "u8", "daily");
        Intent match = click(R.id.chooseButton);
        assertEquals(ChooseResult.class.getName(), screen(match));
        assertEquals("MATCH", match.getStringExtra("type"));
        assertEquals("u8", match.getStringExtra("likeId"));
        // With the default false, this passes only if the extra is absent or false.
        assertFalse(match.getBooleanExtra("messageBeforeMatch", false));
        assertTrue(profil.isFinishing());
        ChooseResult result = AppHost.open(match);
        // The one-element array lets the lambda store the intent it found. The chat button is
        // clicked again on each poll until a screen is pending.
        Intent[] chat = new Intent[1];
        AppHost.await(() -> {
            result.findViewById(R.id.chatButton).performClick();
            return (chat[0] = AppHost.pendingScreen()) != null;
        });
        assertEquals(ChatWindow.class.getName(), screen(chat[0]));
        assertEquals("ChooseResultMatch", chat[0].getStringExtra("referer"));

        // Marc did not: a like.
        open("+33600000001", "u12", "daily");
        Intent like = click(R.id.chooseButton);
        assertEquals("LIKE", like.getStringExtra("type"));
        // When opened with the daily flag, a like is not a second chance.
        assertFalse(like.getBooleanExtra("secondChance", false));

        // Bruno liked Alice and writes to her while she looks at him: a match with his message.
        open("+33600000001", "u2", "daily");
        // The message is sent after the profile has loaded, so only the choose request itself can
        // have seen it.
        brunoWritesToAlice();
        Intent withMessage = click(R.id.chooseButton);
        assertEquals("MATCH", withMessage.getStringExtra("type"));
        assertTrue(withMessage.getBooleanExtra("messageBeforeMatch", false));
    }

    @Test
    public void aSecondChanceSpendsATipOrOffersSome() throws Exception {
        open("+33600000001", "u12", "2ndChance");
        Intent like = click(R.id.chooseButton);
        assertEquals("LIKE", like.getStringExtra("type"));
        assertTrue(like.getBooleanExtra("secondChance", false));
        // After the second-chance like, the signed-in user's tips read back as 2.
        assertEquals(2, AppHost.user(null).getInt("tips"));

        // Chloé has no tip: the premium offer, then the plans.
        open("+33600000003", "u12", "2ndChance");
        // This user has no tips, so choosing raises the premium dialog, and its offer leads to the
        // subscription plans.
        assertEquals(SubscriptionPlan.class.getName(), screen(premiumOffer()));

        // Hugo has no tip but subscribed: the tips for subscribers.
        AppHost.signIn("+33600000006");
        // signIn comes first so the access token belongs to u6, whose subscription purchase is
        // recorded before the profile opens.
        AppHost.call("POST", "/api/users/u6/purchases?access_token=" + ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken(),
                "{\"productId\":\"sku_vip_1_month\",\"purchaseToken\":\"t1\",\"type\":\"subs\"}");
        open("+33600000006", "u3", "2ndChance");
        Intent tips = premiumOffer();
        assertEquals(TipsForSubscribersActivity.class.getName(), screen(tips));
        // The tips screen learns whom to choose and which flow sent it there.
        assertEquals("u3", tips.getStringExtra("choosenId"));
        assertEquals("secondChance", tips.getStringExtra("previousActivity"));
    }

    /** Chooses, waits for the premium dialog and takes its offer. */
    private Intent premiumOffer() {
        // Remembering the latest dialog before the click lets the wait tell the new PremiumDialog
        // apart from a dialog left by an earlier open.
        Dialog before = dialog();
        profil.findViewById(R.id.chooseButton).performClick();
        AppHost.await(() -> dialog() != before && dialog() instanceof PremiumDialog);
        dialog().findViewById(R.id.buttonDiscover).performClick();
        return AppHost.nextScreen();
    }

    @Test
    public void aMessageReceivedBeforeTheMatchIsAccepted() {
        open("+33600000001", "u4", "2ndChance");
        // A pending message shows the sender's first name followed by the wrote_to_you text, and
        // turns the choose button into an accept button.
        assertTrue(text(R.id.message).startsWith("David " + profil.getString(R.string.wrote_to_you)));
        assertEquals(profil.getString(R.string.accept_demand), text(R.id.chooseButton));
        assertEquals(View.VISIBLE, visibility(R.id.noProceed));
        // Refused (an expired session): said, and nothing opens.
        MyApplication app = (MyApplication) profil.getApplication();
        String token = app.getAccessToken();
        // With an unknown token the server refuses, so the error toast shows and no screen is
        // started.
        app.setAccessToken("expired");
        profil.findViewById(R.id.chooseButton).performClick();
        AppHost.await(() -> profil.getString(R.string.toast_unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppHost.pendingScreen());
        // The real token is restored before accepting again.
        app.setAccessToken(token);
        Intent accepted = click(R.id.chooseButton);
        assertEquals(ChooseResult.class.getName(), screen(accepted));
        assertEquals("MATCH", accepted.getStringExtra("type"));
        assertEquals("MessageBeforeMatchAcceptRefuse", accepted.getStringExtra("referer"));
        // The position given by open() is passed through to the result screen.
        assertEquals(5, accepted.getIntExtra("position", 0));
        // The server now lists u4 among u1's matches.
        assertTrue(AppHost.call("GET", "/api/users/u1/matches?access_token="
                + ((MyApplication) profil.getApplication()).getAccessToken(), null).contains("\"u4\""));
    }

    @Test
    public void aMatchIsWrittenToOrDeleted() {
        // David wrote before the match: his profile opened from the chat shows it.
        open("+33600000001", "u4", "from", "isMatch");
        assertFalse(text(R.id.message).isEmpty());

        open("+33600000001", "u6", "from", "isMatch");
        // On a match opened from the chat, the choose button is hidden and u6's verified badge
        // shows.
        assertEquals(View.GONE, visibility(R.id.chooseButton));
        assertEquals(View.VISIBLE, visibility(R.id.rl_badge_verified));
        // Sending a message closes the profile.
        profil.findViewById(R.id.sendAMessage).performClick();
        assertTrue(profil.isFinishing());

        open("+33600000001", "u6", "from", "isMatch");
        // Deleting asks for confirmation. OK then leads to Main's messaging fragment, closes the
        // profile, and removes u6 from u1's matches on the server.
        profil.findViewById(R.id.deleteMatch).performClick();
        dialog().findViewById(R.id.dialogButtonOK).performClick();
        Intent messaging = AppHost.nextScreen();
        assertEquals(Main.MESSAGING, messaging.getStringExtra("fragment"));
        assertTrue(profil.isFinishing());
        assertFalse(AppHost.call("GET", "/api/users/u1/matches?access_token="
                + ((MyApplication) profil.getApplication()).getAccessToken(), null).contains("\"u6\""));
    }

    @Test
    public void noRemovesTheProfileFromTheList() throws Exception {
        AppHost.signIn("+33600000001");
        // A search is launched first, so the user has a list on the server. The last assertion
        // checks that u2 is no longer among its viewed entries.
        AppHost.call("POST", "/api/users/u1/launchSearch?access_token=" + ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken(), null);
        open("+33600000001", "u2", "2ndChance");
        profil.findViewById(R.id.noProceed).performClick();
        // Declining first shows a warning, and only OK carries the refusal through.
        assertEquals(profil.getString(R.string.he_gonna_disappear), ((TextView) dialog().findViewById(R.id.textView)).getText().toString());
        dialog().findViewById(R.id.dialogButtonOK).performClick();
        awaitResult();
        assertEquals(ChoicePageModel.VIEW_PROFILE.intValue(), shadowOf(profil).getResultCode());
        // The caller gets back the position it passed in, together with a request to refresh when
        // it resumes.
        assertEquals(5, shadowOf(profil).getResultIntent().getIntExtra("position", 0));
        assertTrue(shadowOf(profil).getResultIntent().getBooleanExtra("needUpdateOnResume", false));
        assertFalse(AppHost.user(null).getJSONArray("viewed").toString().contains("\"u2\""));
    }

    private int star(int id) {
        // The shadow reports which drawable resource the star image came from, which tells an
        // active star from a grey one.
        return shadowOf(((android.widget.ImageView) profil.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starsRateTheProfile() throws Exception {
        open("+33600000001", "u2", "daily");
        profil.findViewById(R.id.etoile_4).performClick();
        // Tapping the fourth star lights stars up to 4 and leaves star 5 grey. The server then
        // stores a note of 4, and a reopened profile shows the same rating text.
        AppHost.await(() -> text(R.id.textViewRateText).equals(profil.getString(R.string.text_rate_4)));
        assertEquals(R.drawable.notation_profil_etoile_active, star(R.id.etoile_4));
        assertEquals(R.drawable.notation_profil_etoile_grise, star(R.id.etoile_5));
        String token = ((MyApplication) profil.getApplication()).getAccessToken();
        assertEquals(4, new JSONObject(AppHost.call("GET", "/api/users/u2?access_token=" + token, null)).getInt("note"));
        open("+33600000001", "u2", "daily");
        assertEquals(profil.getString(R.string.text_rate_4), text(R.id.textViewRateText));
    }

    /** Reports with a reason and closes step 2; returns where it led (null: back to the caller). */
    private Intent report() {
        // Step 1 takes the scam reason. Step 2's close button only appears after that, hence the
        // wait. pendingScreen gives null when nothing was started.
        profil.findViewById(R.id.reportUser).performClick();
        Dialog report = dialog();
        report.findViewById(R.id.reportScam).performClick();
        AppHost.await(() -> report.findViewById(R.id.buttonClose) != null);
        report.findViewById(R.id.buttonClose).performClick();
        return AppHost.pendingScreen();
    }

    @Test
    public void aReportGivesItsReasonAndStep2LeadsBackWhereTheProfileCameFrom() {
        open("+33600000001", "u2", "daily");
        List<Integer> reasons = new ArrayList<>();
        // A dialog built here with its own listener shows which value each reason button reports.
        // The six buttons, tapped in this order, give 1 to 6.
        UserReportDialog dialog = new UserReportDialog(profil, new UserReportDialog.UserReportDialogListener() {
            @Override
            public void onReportValueSelected(UserReportDialog d, Integer value) {
                reasons.add(value);
            }
        });
        dialog.show();
        for (int id : new int[]{R.id.reportNotVisibleOnPhotos, R.id.reportTwoIdenticalProfiles, R.id.reportFalseIdentity,
                R.id.reportNoSerious, R.id.reportAggressivMessage, R.id.reportScam}) {
            dialog.findViewById(id).performClick();
        }
        assertEquals(java.util.Arrays.asList(1, 2, 3, 4, 5, 6), reasons);
        dialog.dismiss();

        // A profile from the daily list leads back to Main's choice page, and one from a chat
        // match leads back to messaging.
        assertEquals(Main.CHOICE_PAGE, report().getStringExtra("fragment"));
        open("+33600000001", "u6", "from", "isMatch");
        assertEquals(Main.MESSAGING, report().getStringExtra("fragment"));
        open("+33600000001", "u12", "2ndChance");
        // From a second chance, nothing opens: the profile returns position 5 to its caller and
        // finishes.
        assertEquals(null, report());
        assertEquals(5, shadowOf(profil).getResultIntent().getIntExtra("position", 0));
        assertTrue(profil.isFinishing());
    }

    private String popupText() {
        return ((TextView) dialog().findViewById(R.id.textView16)).getText().toString();
    }

    @Test
    public void aLikeOrAMessageIsAnnouncedOnOpening() {
        // The like popup flag announces the like on opening, shows its marker and label, and turns
        // the button into an accept button.
        open("+33600000001", "u8", "2ndChance", "showLikeurPopup");
        assertEquals(profil.getString(R.string.like_inter), popupText());
        assertEquals(View.VISIBLE, visibility(R.id.pastille));
        assertEquals(View.VISIBLE, visibility(R.id.textLikeInter));
        assertEquals(profil.getString(R.string.accept_demand), text(R.id.chooseButton));
        // For a message popup the like label stays hidden.
        open("+33600000001", "u4", "2ndChance", "showMessageBeforeMatchPopup");
        assertEquals(profil.getString(R.string.like_inter_with_message_popup_text), popupText());
        assertEquals(View.GONE, visibility(R.id.textLikeInter));
    }

    @Test
    public void theAssistantsProfileShowsItsPhotosAndCloses() {
        AppHost.signIn("+33600000001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfilCloe.class);
        intent.putExtra("userId", "cloe");
        // The assistant's profile is its own screen, opened with the userId "cloe".
        ProfilCloe cloe = AppHost.open(intent);
        AppHost.await(() -> cloe.findViewById(R.id.slider) != null);
        assertEquals(View.VISIBLE, cloe.findViewById(R.id.slider).getVisibility());
        assertEquals(View.GONE, cloe.findViewById(R.id.defaut_photo).getVisibility());
        cloe.findViewById(R.id.cross_close).performClick();
        // With a default of true, this passes only if closing explicitly sets needUpdateOnResume
        // to false alongside RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cloe).getResultCode());
        assertFalse(shadowOf(cloe).getResultIntent().getBooleanExtra("needUpdateOnResume", true));

        // Without network the screen says so and closes.
        AppHost.offline(true);
        ProfilCloe offline = AppHost.open(intent);
        // Offline, the screen closes itself after the connection error toast.
        AppHost.await(offline::isFinishing);
        assertEquals(offline.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }
}
