/*
 * Exercises the purchase flows: the premium dialog on the profile home, the tip screens for
 * subscribers and non-subscribers, the bravo page, the pack list, the discount screen and the
 * subscription plans. PlayBilling.pay switches whether a tapped offer gets paid; setUp and
 * tearDown set it to false, so every test starts unpaid and calls pay(true) where it needs
 * payment. The static open helper destroys each screen it opened before, so only the latest one is
 * live, and setUp clears its list. Results are read from the user record through tips() and
 * AppHost.user, and from the intent of the next started screen.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.PlayBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import love.waiter.android.activities.BravoPageForTipsPurchase;
import love.waiter.android.activities.SubscriptionPlan;
import love.waiter.android.activities.TipsAdvantages;
import love.waiter.android.activities.TipsForSubscribersActivity;
import love.waiter.android.activities.TipsOfferNonSubscribers;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.dialogs.PremiumDialog;

/** Tips and premium: the premium dialog, the tips screens, the pack screens and the subscriptions. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PurchasesTest {

    /**
     * The opened list is static and outlives a test, so it is emptied before AppHost.prepare.
     */
    @Before
    public void setUp() {
        opened.clear();
        AppHost.prepare();
        PlayBilling.pay(false);
    }

    @After
    public void tearDown() {
        // Reset again so that payment left on by a test does not carry into whatever runs next.
        PlayBilling.pay(false);
    }

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the signed-in user's tip count from AppHost.user. A JSONException becomes an
     * AssertionError, so a missing field fails the test without every caller declaring the
     * exception.
     */
    private static int tips() {
        try {
            return AppHost.user(null).getInt("tips");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    /**
     * Opens a screen once the billing service has loaded its products, as at any time after the
     * start; the screens opened before are gone, as their flows closed them.
     */
    private static <T extends Activity> T open(Class<T> screen, Object... extras) {
        // Each earlier controller is paused, stopped and destroyed in that order, which is the
        // lifecycle order Android expects.
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        // Runs main looper work left by the destroyed screens before the new screen is built.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(app(), screen);
        // The extras are read as key and value pairs. An Integer or Boolean becomes an int or
        // boolean extra, and any other value is cast to String, so a value of another type throws
        // ClassCastException and an odd count throws ArrayIndexOutOfBoundsException. For example,
        // ("availableTips", 57, "choosenId", "u3") gives an int 57 and a String "u3".
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (boolean) (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        org.robolectric.android.controller.ActivityController<T> controller = org.robolectric.Robolectric.buildActivity(screen, intent).setup().visible();
        opened.add(controller);
        // Idles again so that work posted during setup has run before the screen is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A view of a screen or of a dialog. */
    private static View view(Object owner, int id) {
        // owner must be an Activity or a Dialog, and anything else fails the cast.
        return owner instanceof Activity ? ((Activity) owner).findViewById(id) : ((android.app.Dialog) owner).findViewById(id);
    }

    private static String text(Object owner, int id) {
        return ((TextView) view(owner, id)).getText().toString();
    }

    private static Intent click(Object owner, int id) {
        view(owner, id).performClick();
        return AppHost.nextScreen();
    }

    /** Taps an offer that the stand-in leaves unpaid: nothing is credited and no screen opens. */
    private static void unpaid(Activity activity, int id) {
        // Comparing the count before and after shows the tap credited nothing, and the idle lets
        // any posted result run before the checks.
        int before = tips();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppHost.pendingScreen());
        assertEquals(before, tips());
    }

    @Test
    public void aVipBuysTipsFromTheDialogOrGetsThemToDiscover() {
        AppHost.signIn("+33600000002");
        Main main = open(Main.class, "fragment", Main.PROFILE_HOME);
        AppHost.await(() -> main.findViewById(R.id.badge_verified_layout).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.coins).performClick();
        PremiumDialog buy = (PremiumDialog) ShadowDialog.getLatestDialog();
        // The title is the plural string for the user's 12 tips.
        assertEquals(main.getResources().getQuantityString(R.plurals.availableTips, 12, 12), text(buy, R.id.title));
        assertEquals(View.VISIBLE, buy.findViewById(R.id.no_thanks).getVisibility());
        Intent packs = click(buy, R.id.buttonDiscover);
        assertEquals(TipsForSubscribersActivity.class.getName(), packs.getComponent().getClassName());
        assertEquals(12, packs.getIntExtra("availableTips", 0));
        // Opened from the dialog, the pack screen gets no previousActivity, unlike the discovery
        // path below.
        assertFalse(packs.hasExtra("previousActivity"));

        // Likes to discover and no tip: the tips come first, then the discovery.
        PremiumDialog none = new PremiumDialog(main, 0, 3, true, true);
        // The anonymous listener overrides nothing, which compiles only because
        // PremiumDialogListener declares no abstract method.
        none.setListener(new PremiumDialog.PremiumDialogListener() {
        });
        none.show();
        assertEquals(main.getString(R.string.premium_no_tips_title), text(none, R.id.title));
        // With no tips, the discover button leads on with previousActivity set to DISCOVER_MATCH.
        assertEquals("DISCOVER_MATCH", click(none, R.id.buttonDiscover).getStringExtra("previousActivity"));
    }

    /**
     * Checks that the intent targets the bravo page, then opens it with the intent's
     * availableTips, or 0 when the extra is absent.
     */
    private static Activity bravo(Intent intent) {
        assertEquals(BravoPageForTipsPurchase.class.getName(), intent.getComponent().getClassName());
        return open(BravoPageForTipsPurchase.class, "availableTips", intent.getIntExtra("availableTips", 0));
    }

    @Test
    public void aSubscriberBuysAPackRegisteredOnTheServer() {
        AppHost.signIn("+33600000002");
        TipsForSubscribersActivity packs = open(TipsForSubscribersActivity.class, "availableTips", 12);
        assertTrue(text(packs, R.id.price_first_offer).contains("6.99"));
        assertTrue(text(packs, R.id.price_second_offer).contains("13.99"));
        assertTrue(text(packs, R.id.price_third_offer).contains("24.99"));
        // Payment is still off here, so this tap credits nothing.
        unpaid(packs, R.id.first_offer_layout);

        PlayBilling.pay(true);
        Activity bravo = bravo(click(packs, R.id.second_offer_layout));
        // 57 is the 12 tips held plus those of the second offer, and the bravo page shows the same
        // number.
        assertEquals(57, tips());
        assertEquals(app().getString(R.string.available_tips, 57), text(bravo, R.id.available_tips_text_view));

        // From a profile's second chance: the choice is made with one of the tips bought.
        packs = open(TipsForSubscribersActivity.class, "availableTips", 57, "previousActivity", "secondChance", "choosenId", "u3");
        // With previousActivity set to secondChance and a choosenId, a paid pack leads to
        // ChooseResult with secondChance true.
        Intent result = click(packs, R.id.first_offer_layout);
        assertEquals(ChooseResult.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("secondChance", false));
        // 76 = 57 + first pack - 1, so the first pack adds 20 and the choice spends one tip.
        assertEquals(76, tips());

        // A purchase the server cannot register credits nothing and closes the screen.
        String session = app().getAccessToken();
        packs = open(TipsForSubscribersActivity.class, "availableTips", 76);
        // With a token the server does not accept, the purchase cannot be registered, and the
        // session is put back before the tips are read.
        app().setAccessToken("expired");
        packs.findViewById(R.id.third_offer_layout).performClick();
        // Waits until the screen finishes itself after the refusal.
        AppHost.await(packs::isFinishing);
        app().setAccessToken(session);
        assertEquals(76, tips());
        assertNull(AppHost.pendingScreen());
    }

    @Test
    public void theTipsOfferIsShownOnceAndBuysTen() {
        AppHost.signIn("+33600000005");
        // The flag is set before opening, and opening the offer marks it as shown and clears the
        // flag, which is what keeps the offer to a single showing.
        SettingsStorage.getInstance(app()).setShouldShowTipsOffer(true);
        TipsOfferNonSubscribers offer = open(TipsOfferNonSubscribers.class);
        assertTrue(SettingsStorage.getInstance(app()).getDidAlreadyShowTipsOffer());
        assertFalse(SettingsStorage.getInstance(app()).getShouldShowTipsOffer());
        assertTrue(text(offer, R.id.price).contains("4.99"));
        // The first tap is unpaid; after pay(true) the same offer takes this user from 0 to 10
        // tips.
        unpaid(offer, R.id.offer_layout);

        PlayBilling.pay(true);
        offer = open(TipsOfferNonSubscribers.class);
        assertEquals(app().getString(R.string.available_tips, 10), text(bravo(click(offer, R.id.offer_layout)), R.id.available_tips_text_view));
        assertEquals(10, tips());

        offer = open(TipsOfferNonSubscribers.class);
        Intent choicePage = click(offer, R.id.no_thanks);
        assertEquals(Main.CHOICE_PAGE, choicePage.getStringExtra("fragment"));
        // no_thanks goes to the choice page with exactly these two flags, so the task is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, choicePage.getFlags());
    }

    @Test
    public void theBravoPageDiscoversMatchesWithTheTips() {
        AppHost.signIn("+33600000001");
        Activity bravo = open(BravoPageForTipsPurchase.class, "availableTips", 3, "previousActivity", "DISCOVER_MATCH");
        // With previousActivity set to DISCOVER_MATCH, the next button is hidden.
        assertEquals(View.GONE, bravo.findViewById(R.id.nextButton).getVisibility());
        String one = app().getResources().getQuantityString(R.plurals.match_to_discover, 1, 1);
        // Waits for the discover button to read the plural for one match before tapping it.
        AppHost.await(() -> text(bravo, R.id.buttonDiscover).equals(one));
        Intent messaging = click(bravo, R.id.buttonDiscover);
        assertEquals(Main.MESSAGING, messaging.getStringExtra("fragment"));
        // Discovering that match spends two tips: 3 - 2 = 1.
        assertEquals(1, tips());

        Activity after = open(BravoPageForTipsPurchase.class, "availableTips", 1);
        // Declining to discover leads to the choice page.
        assertEquals(Main.CHOICE_PAGE, click(after, R.id.doNotDiscoverButton).getStringExtra("fragment"));
    }

    private static Activity packList(Object... extras) {
        PackList packs = open(PackList.class, extras);
        // The pack buttons appear only after setup, so the helper waits for buyPack1 before
        // returning.
        AppHost.await(() -> packs.findViewById(R.id.buyPack1) != null);
        return packs;
    }

    @Test
    public void thePackListSaysWhatIsNeededAndGoesOnAfterThePurchase() {
        AppHost.signIn("+33600000001");
        Activity packs = packList();
        assertEquals(View.VISIBLE, packs.findViewById(R.id.textTitle).getVisibility());
        String none = app().getResources().getQuantityString(R.plurals.tipsNeeded, 0, 0);
        // Three tips held: none needed to discover one match, nor to choose a profile.
        assertEquals(none, text(packList("matchQtyToDiscover", 1), R.id.tipsNeeded));
        assertEquals(app().getResources().getQuantityString(R.plurals.tipsNeeded, 3, 3), text(packList("matchQtyToDiscover", 3), R.id.tipsNeeded));
        assertEquals(none, text(packList("choosenId", "u12"), R.id.tipsNeeded));

        PlayBilling.pay(true);
        // Each buyPack1 tap adds ten tips and then spends what the follow-up costs; here the
        // message makes it 3 + 10 - 1 = 12.
        Intent sent = click(packList("sendMessageBeforeMatch", true, "likeId", "u12", "message", "Hello Marc", "photoUrl", "/p.jpg"), R.id.buyPack1);
        assertEquals(MessageBeforeMatchSent.class.getName(), sent.getComponent().getClassName());
        assertEquals(12, tips());
        // onlyBuyTips returns to the profile home and spends nothing.
        assertEquals(Main.PROFILE_HOME, click(packList("onlyBuyTips", true), R.id.buyPack1).getStringExtra("fragment"));
        assertEquals(Main.MESSAGING, click(packList("matchQtyToDiscover", 1), R.id.buyPack1).getStringExtra("fragment"));
        Intent chosen = click(packList("choosenId", "u10"), R.id.buyPack1);
        assertEquals("LIKE", chosen.getStringExtra("type"));
        // Four packs of ten, less 1 for the message, 2 for the match and 1 for the choice, give
        // 39.
        assertEquals(3 + 4 * 10 - 1 - 2 - 1, tips());

        Activity discount = open(DiscountTips.class);
        // Waits for the discount price to show, and its pack then takes the count from 39 to 49.
        AppHost.await(() -> text(discount, R.id.price).contains("2.49"));
        assertEquals(Main.PROFILE_HOME, click(discount, R.id.rectangle).getStringExtra("fragment"));
        assertEquals(49, tips());

        // A message to a profile since deleted is refused: said, and no confirmation.
        Activity refused = packList("sendMessageBeforeMatch", true, "likeId", "u404", "message", "Hello", "photoUrl", "/p.jpg");
        refused.findViewById(R.id.buyPack1).performClick();
        AppHost.await(() -> app().getString(R.string.toast_unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppHost.pendingScreen());
    }

    @Test
    public void aSubscriptionPaidMakesThePremiumMember() throws Exception {
        AppHost.signIn("+33600000001");
        Activity advantages = open(TipsAdvantages.class, "availableTips", 3);
        assertEquals(app().getString(R.string.available_tips, 3), text(advantages, R.id.availableTips));
        Intent plans = click(advantages, R.id.becomePremium);
        assertEquals(SubscriptionPlan.class.getName(), plans.getComponent().getClassName());

        Activity plan = open(SubscriptionPlan.class);
        assertTrue(text(plan, R.id.plan1).contains("14.99"));
        unpaid(plan, R.id.plan1);
        // The unpaid plan leaves vip false on the user record.
        assertFalse(AppHost.user(null).getBoolean("vip"));

        PlayBilling.pay(true);
        // A paid plan leads to Main and sets vip on the user record.
        assertEquals(Main.class.getName(), click(plan, R.id.plan2).getComponent().getClassName());
        assertTrue(AppHost.user(null).getBoolean("vip"));
    }
}
