/*
 * Tests MyCriteria. open signs in, starts the screen with a referer extra and waits until the
 * gender text is filled from the server. click taps a view and returns the intent it started.
 * range and the radio and checkbox loops then open that intent as the real editor, change it and
 * press validate. saved reads _searchCriteria from the server's user record, to check what each
 * editor wrote. The referer sets what back does: with none, Main starts on the choice page; with
 * ProfilAccueilFragment, the screen finishes with a CRITERIA_UPDATE result.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.Period;

import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.infos.MyInfosEditGender;
import love.waiter.android.activities.infos.MyInfosEditRadio;
import love.waiter.android.fragments.ProfilAccueilFragment;

/** My criteria: what they show, the editor behind each, what each saves, and the relaunch of the search. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CriteriaTest {

    private ActivityController<MyCriteria> controller;
    private MyCriteria criteria;

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    private void open(String phone, String referer) {
        AppHost.signIn(phone);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCriteria.class).putExtra("referer", referer);
        controller = Robolectric.buildActivity(MyCriteria.class, intent).setup().visible();
        criteria = controller.get();
        // The placeholder "-" has length 1, so length above 1 means the server's value was shown.
        AppHost.await(() -> text(criteria, R.id.textLookingForGender).length() > 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        criteria.findViewById(id).performClick();
        return AppHost.nextScreen();
    }

    private static void validate(Activity editor) {
        editor.findViewById(R.id.validateButton).performClick();
        // Waits for the editor to finish, so the next step runs after it has closed.
        AppHost.await(editor::isFinishing);
    }

    private static JSONObject saved() throws Exception {
        return AppHost.user(null).getJSONObject("_searchCriteria");
    }

    /** Opens a range editor from a criterion, moves its pins, and saves. */
    private void range(int id, int left, int right) {
        MyCriteriaEditRangeBar editor = AppHost.open(click(id));
        RangeBar bar = editor.findViewById(R.id.rangebar);
        // A negative left value marks a single-pin bar, as for distance, where only the right
        // value is set.
        if (left < 0) {
            bar.setSeekPinByValue(right);
        } else {
            bar.setRangePinsByValue(left, right);
        }
        validate(editor);
    }

    @Test
    public void theCriteriaShowTheServerAndEachEditorSavesItsOwn() throws Exception {
        open("+33600000001", "ProfilAccueilFragment");
        assertEquals(criteria.getString(R.string.a_man_to_delete), text(criteria, R.id.textLookingForGender));
        assertEquals("26 - 42 " + criteria.getString(R.string.years), text(criteria, R.id.textLookingForAge));
        assertEquals("60 kg - 100 kg", text(criteria, R.id.textLookingForWeight));
        assertEquals("50 " + criteria.getString(R.string.distance_km), text(criteria, R.id.textLookingForDistance));
        assertEquals("-", text(criteria, R.id.textLookingForEducationLevel));

        Intent gender = click(R.id.textLookingForGender);
        assertEquals(MyInfosEditGender.class.getName(), gender.getComponent().getClassName());
        assertEquals("M", gender.getStringExtra("value"));
        // The age text and its icon open the same editor on the same values.
        Intent fromText = click(R.id.textLookingForAge);
        Intent fromIcon = click(R.id.editLookingForAge);
        assertEquals(26, fromText.getIntExtra("min", 0));
        // Comparing the extras bundles as text shows that both views pass identical values.
        assertEquals(fromIcon.getExtras().toString(), fromText.getExtras().toString());

        range(R.id.textLookingForAge, 30, 40);
        range(R.id.editLookingForWeight, 55, 90);
        range(R.id.textLookingForHeight, 160, 190);
        // -1 selects the single pin, so the search radius becomes 120.
        range(R.id.editLookingForDistance, -1, 120);
        for (int id : new int[]{R.id.editLookingForChildren, R.id.textLookingForEducationLevel, R.id.editLookingForCigarette}) {
            MyInfosEditRadio radio = AppHost.open(click(id));
            ViewGroup options = radio.findViewById(R.id.radioGroup);
            AppHost.await(() -> options.getChildCount() > 1);
            // Child 1 picks the second option of each radio editor.
            options.getChildAt(1).performClick();
            validate(radio);
        }
        for (int id : new int[]{R.id.textLookingForReligion, R.id.editLookingForOrigin}) {
            MyHobbiesEdit several = AppHost.open(click(id));
            ViewGroup boxes = several.findViewById(R.id.choices);
            AppHost.await(() -> boxes.getChildCount() > 2);
            ((CheckBox) boxes.getChildAt(0)).setChecked(true);
            ((CheckBox) boxes.getChildAt(2)).setChecked(true);
            // Checking boxes 0 and 2 saves two values, as the array lengths below confirm.
            validate(several);
        }
        JSONObject saved = saved();
        // All seven numbers are checked in one string: age 30 to 40, weight 55 to 90, height 160
        // to 190, radius 120.
        assertEquals("30 40 55 90 160 190 120", saved.getInt("minAge") + " " + saved.getInt("maxAge") + " " + saved.getInt("minWeight") + " "
                + saved.getInt("maxWeight") + " " + saved.getInt("minHeight") + " " + saved.getInt("maxHeight") + " " + saved.getInt("searchRadius"));
        assertEquals(2, saved.getJSONArray("religion").length());
        assertEquals(2, saved.getJSONArray("origin").length());

        // Pausing and resuming makes the screen show the saved values again.
        controller.pause().resume();
        AppHost.await(() -> text(criteria, R.id.textLookingForAge).startsWith("30 - 40"));
        assertEquals(saved.getJSONObject("educationLevel").getString("value"), text(criteria, R.id.textLookingForEducationLevel));
        assertEquals(saved.getJSONArray("religion").getJSONObject(0).getString("value"), text(criteria, R.id.textLookingForReligion));
        // The second religion gets a row of its own.
        assertEquals(2, ((TableLayout) criteria.findViewById(R.id.tableLayoutReligion)).getChildCount());
    }

    @Test
    public void aUserWithoutCriteriaOpensEachEditorOnItsDefaults() {
        open("+33600000009", null);
        assertEquals("-", text(criteria, R.id.textLookingForAge));
        // Léa was born in 1997: her own age plus or minus ten years.
        int age = Period.between(LocalDate.of(1997, 2, 5), LocalDate.now()).getYears();
        Intent ages = click(R.id.textLookingForAge);
        // The defaults are the age plus and minus ten: an age of 27 gives 17 and 37.
        assertEquals(age - 10, ages.getIntExtra("min", 0));
        assertEquals(age + 10, ages.getIntExtra("max", 0));
        int[] ranges = {R.id.textLookingForWeight, R.id.editLookingForHeight, R.id.textLookingForDistance};
        // The defaults each range editor shows for a user without criteria.
        String[] shown = {"40 - 150 kg", "130 - 220 cm", "500 " + criteria.getString(R.string.distance_km)};
        for (int i = 0; i < ranges.length; i++) {
            MyCriteriaEditRangeBar editor = AppHost.open(click(ranges[i]));
            assertEquals(shown[i], text(editor, R.id.rangeValue));
        }
    }

    /** Criteria changed today after a search that found nobody: the search may run again. */
    @Test
    public void theSearchRelaunchesWhenTheCriteriaChangedAfterASearchWithoutResult() throws Exception {
        AppHost.signIn("+33600000001");
        String me = "/api/users/u1/";
        String token = "?access_token=" + ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken();
        // An age range of 90 to 99 makes the following daily search find nobody.
        AppHost.call("PATCH", me + "searchCriteria" + token, "{\"minAge\":90,\"maxAge\":99}");
        // The 5 ms pause keeps the search's time after the criteria change, so the relaunch button
        // stays hidden.
        Thread.sleep(5);
        AppHost.call("POST", me + "dailySearch" + token, null);
        open("+33600000001", null);
        assertEquals(View.GONE, criteria.findViewById(R.id.relaunchSearch).getVisibility());
        criteria.onBackPressed();
        Intent choicePage = AppHost.nextScreen();
        assertEquals(Main.CHOICE_PAGE, choicePage.getStringExtra("fragment"));
        // With no referer, back starts the choice page without asking it to refresh.
        assertFalse(choicePage.getBooleanExtra("needUpdateOnResume", false));

        Thread.sleep(5);
        // A change after the search makes the relaunch button appear once the screen resumes.
        AppHost.call("PATCH", me + "searchCriteria" + token, "{\"maxAge\":98}");
        controller.pause().resume();
        AppHost.await(() -> criteria.findViewById(R.id.relaunchSearch).getVisibility() == View.VISIBLE);
        assertEquals(SearchInProgressScreen.class.getName(), click(R.id.relaunchSearch).getComponent().getClassName());
        criteria.onBackPressed();
        // After a relaunch, back asks the choice page to refresh.
        assertTrue(AppHost.nextScreen().getBooleanExtra("needUpdateOnResume", false));

        open("+33600000001", "ProfilAccueilFragment");
        AppHost.await(() -> criteria.findViewById(R.id.relaunchSearch).getVisibility() == View.VISIBLE);
        criteria.onBackPressed();
        // With this referer, back sets the CRITERIA_UPDATE result and finishes instead of starting
        // a screen.
        assertEquals(ProfilAccueilFragment.CRITERIA_UPDATE.intValue(), shadowOf(criteria).getResultCode());
        assertTrue(criteria.isFinishing());
    }
}
