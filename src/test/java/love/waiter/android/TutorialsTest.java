/*
 * Opens the tutorial screens with intents built by tutorial and checks page texts, dot images and
 * where each close leads. With no referer, a close starts the next screen; with referer
 * TopBarFragment, it only finishes the screen. The last test goes from Main's profile home through
 * the parameters to the selfie screen. There it grants the camera, delivers a picture, and checks
 * that Main comes back with didSelfie and the user verified.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import love.waiter.android.activities.infos.PhotosEditActivity;
import love.waiter.android.activities.selfie.SelfieStep1;
import love.waiter.android.activities.tuto.Tuto;
import love.waiter.android.activities.tuto.TutoSelfie;

/** The selfie advice, the app tutorial, and the selfie that certifies a profile. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class TutorialsTest {

    @Before
    public void setUp() {
        AppHost.prepare();
        AppHost.signIn("+33600000001");
    }

    /**
     * Every tutorial intent carries hasUploads true and a woman looking for a man; only the screen
     * and the referer vary.
     */
    private static Intent tutorial(Class<?> screen, String referer) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("referer", referer)
                .putExtra("hasUploads", true).putExtra("gender", "F").putExtra("lookingFor", "M");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theSelfieAdviceTurnsItsFivePagesRoundAndClosesByReferer() {
        TutoSelfie advice = AppHost.open(tutorial(TutoSelfie.class, null));
        // Six texts for five pages: the sixth is the first again, so pressing next on page five
        // wraps round to page one.
        int[] texts = {R.string.advice_one_desc, R.string.advice_two_desc, R.string.advice_three_desc,
                R.string.advice_four_desc, R.string.advice_five_desc, R.string.advice_one_desc};
        for (int text : texts) {
            // Paging may settle after the click, so each title is awaited rather than read at
            // once.
            AppHost.await(() -> text(advice, R.id.fragment_page_title).equals(advice.getString(text)));
            advice.findViewById(R.id.next_page_tuto_selfie).performClick();
        }
        // The loop's last click left page two, so two presses back go to page one and then wrap
        // round to page five.
        advice.findViewById(R.id.prev_page_tuto_selfie).performClick();
        advice.findViewById(R.id.prev_page_tuto_selfie).performClick();
        AppHost.await(() -> text(advice, R.id.fragment_page_title).equals(advice.getString(R.string.advice_five_desc)));

        // With no referer, closing goes on to the photo editing screen and passes hasUploads
        // along.
        advice.findViewById(R.id.cross_close_tuto).performClick();
        Intent photos = AppHost.nextScreen();
        assertEquals(PhotosEditActivity.class.getName(), photos.getComponent().getClassName());
        assertTrue(photos.getBooleanExtra("hasUploads", false));

        TutoSelfie fromTopBar = AppHost.open(tutorial(TutoSelfie.class, "TopBarFragment"));
        fromTopBar.findViewById(R.id.cross_close_tuto).performClick();
        // From the top bar the close only finishes the screen and starts nothing.
        assertTrue(fromTopBar.isFinishing());
        assertNull(AppHost.pendingScreen());
    }

    @Test
    public void theAppTutorialShowsEightPagesWithTheirDotsAndEndsOnTheProfileHome() {
        Tuto tuto = AppHost.open(tutorial(Tuto.class, null));
        ViewPager pager = tuto.findViewById(R.id.pager);
        // Eight pages: pages 0 to 6 show the strings tuto_page_0 to tuto_page_6, looked up by
        // name, while page 7 shows an empty text and the good_luck button.
        assertEquals(8, pager.getAdapter().getCount());
        int[] dots = {R.id.rond_page1, R.id.rond_page2, R.id.rond_page3, R.id.rond_page4, R.id.rond_page5,
                R.id.rond_page6, R.id.rond_page7, R.id.rond_page8};
        for (int page = 0; page < 8; page++) {
            pager.setCurrentItem(page);
            String expected = page < 7 ? tuto.getString(tuto.getResources().getIdentifier("tuto_page_" + page, "string", tuto.getPackageName())) : "";
            assertEquals(expected, text(tuto, R.id.explicationText));
            assertEquals(page == 7 ? View.VISIBLE : View.GONE, tuto.findViewById(R.id.good_luck).getVisibility());
            for (int dot = 0; dot < 8; dot++) {
                // Each dot is checked by the drawable resource it was created from: only the
                // current page's dot is the active image, every other one is the next-page image.
                int drawable = shadowOf(((ImageView) tuto.findViewById(dots[dot])).getDrawable()).getCreatedFromResId();
                assertEquals(dot == page ? R.drawable.tuto_post_inscription_slider_page_active
                        : R.drawable.tuto_post_inscription_slider_page_suivante, drawable);
            }
        }
        tuto.findViewById(R.id.good_luck).performClick();
        Intent home = AppHost.nextScreen();
        assertEquals(Main.PROFILE_HOME, home.getStringExtra("fragment"));
        // Main is started in a new task with the old one cleared, so the tutorial is not left
        // beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        Tuto fromTopBar = AppHost.open(tutorial(Tuto.class, "TopBarFragment"));
        fromTopBar.findViewById(R.id.cross_close).performClick();
        assertTrue(fromTopBar.isFinishing());
        assertNull(AppHost.pendingScreen());
    }

    @Test
    public void aSelfieFromTheParametersPutsTheBadgeInProgress() throws Exception {
        Intent home = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("fragment", Main.PROFILE_HOME);
        Main main = AppHost.open(home);
        // The profile home fills in after opening, so the test waits until the badge layout shows
        // before using the parameters button.
        AppHost.await(() -> main.findViewById(R.id.badge_verified_layout).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.parameters).performClick();
        MyParameters parameters = AppHost.open(AppHost.nextScreen());
        parameters.findViewById(R.id.selfieLink).performClick();
        SelfieStep1 selfie = AppHost.open(AppHost.nextScreen());
        // The greeting is built from selfie_hello with the signed-in user's first name, Alice.
        assertEquals(selfie.getString(R.string.selfie_hello, "Alice"), text(selfie, R.id.firstname));

        // The camera is allowed when the app asks, then takes the picture.
        selfie.findViewById(R.id.takeSelfie).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission answer is delivered by hand, with the camera granted both in the shadow
        // application and in the results array; the screen must then start a capture for result.
        selfie.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(selfie).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The capture result carries a 120 by 160 bitmap under data, the extra a thumbnail capture
        // returns.
        Intent picture = new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
        shadowOf(selfie).receiveResult(camera.intent, Activity.RESULT_OK, picture);

        // No further click is needed: the capture result alone must lead to Main on the profile
        // home.
        Intent checked = AppHost.nextScreen();
        assertEquals(Main.PROFILE_HOME, checked.getStringExtra("fragment"));
        assertTrue(checked.getBooleanExtra("didSelfie", false));
        assertEquals(1, AppHost.user(null).getInt("verified"));
    }
}
