/*
 * Robolectric tests drive the infos tab of InfosActivity against a server reached through AppHost,
 * with the same user signed in before each test. A test opens the tab and waits for the first name
 * to load. It then clicks fields to start their editors, runs each editor as an activity,
 * validates it, and reads the user back from the server to check what was saved. Each FIELDS row
 * ties one field's views to the editor class and criteria key they must launch. So one loop checks
 * every launch, and another checks the save of every single-choice field.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;

import org.json.JSONArray;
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

import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.infos.MyInfosEditCity;
import love.waiter.android.activities.infos.MyInfosEditDate;
import love.waiter.android.activities.infos.MyInfosEditGender;
import love.waiter.android.activities.infos.MyInfosEditRadio;
import love.waiter.android.activities.infos.MyInfosEditSeekBar;
import love.waiter.android.activities.infos.MyInfosEditText;

/** The infos tab: what it shows from the server, the editor behind each field, and what each editor saves. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class InfosTest {

    /**
     * Kept so a test can pause and resume the tab to make it show fresh server data; each
     * openInfos call replaces both this and infos.
     */
    private ActivityController<InfosActivity> controller;
    private InfosActivity infos;

    @Before
    public void setUp() {
        // Runs before every test in this order: AppHost is prepared first, then the user is signed
        // in, so each test starts from that user's server data.
        AppHost.prepare();
        AppHost.signIn("+33600000001");
    }

    private void openInfos() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so clicks reach laid-out views.
        controller = Robolectric.buildActivity(InfosActivity.class).setup().visible();
        infos = controller.get();
    }

    private String text(Activity activity, int id) {
        // Fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void awaitLoaded() {
        // A one-character text, such as the dash shown for an empty field, does not count as
        // loaded; any real first name is longer.
        AppHost.await(() -> text(infos, R.id.textFirstName).length() > 1);
    }

    /** Clicks a field of the tab and opens the editor it starts. */
    private <T extends Activity> T editor(int id) {
        // The click starts an activity; AppHost.nextScreen returns that intent and AppHost.open
        // builds the editor from it. The generic return is an unchecked cast, so a wrong expected
        // type fails at the caller's assignment.
        infos.findViewById(id).performClick();
        return AppHost.open(AppHost.nextScreen());
    }

    private static void validate(Activity editor) {
        editor.findViewById(R.id.validateButton).performClick();
        // Waiting for isFinishing means a save reported as the editor closes has completed before
        // the test reads the server.
        AppHost.await(editor::isFinishing);
    }

    /** A field of the signed-in user's details, life skills or love life, as the server holds it. */
    private static Object saved(String key) throws Exception {
        // The user is fetched again on each call, so a value saved just before is the one
        // returned.
        JSONObject user = AppHost.user(null);
        // Sections are searched in this order and the first that has the key wins. A key found in
        // none fails the test with the key as its message. The value may be an object, an array, a
        // string, a number or JSONObject.NULL.
        for (String section : new String[]{"_details", "_lifeSkills", "_loveLife"}) {
            if (user.getJSONObject(section).has(key)) {
                return user.getJSONObject(section).get(key);
            }
        }
        throw new AssertionError(key);
    }

    private static Set<Integer> ids(JSONArray elements) throws Exception {
        // A set makes the comparison ignore order and duplicates in the server's list.
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < elements.length(); i++) {
            ids.add(elements.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    /**
     * Columns: edit icon id, label id, value view id, the editor class all three must start, and
     * the criteria extra it must carry. The several-choice rows pass "food" as criteria, while the
     * server stores that list under "foods" (see the save test).
     */
    private static final Object[][] FIELDS = {
            {R.id.editText, R.id.labelFirstName, R.id.textFirstName, MyInfosEditText.class, "firstname"},
            {R.id.editLookingForGender, R.id.labelLookingFor, R.id.textLookingFor, MyInfosEditGender.class, "lookingFor"},
            {R.id.editAge, R.id.labelAge, R.id.textAge, MyInfosEditDate.class, "dob"},
            {R.id.editHeight, R.id.labelHeight, R.id.textHeight, MyInfosEditSeekBar.class, "height"},
            {R.id.editWeight, R.id.labelWeight, R.id.textWeight, MyInfosEditSeekBar.class, "weight"},
            {R.id.editCity, R.id.labelCity, R.id.textCity, MyInfosEditCity.class, "city"},
            {R.id.editEyes, R.id.labelEyes, R.id.textEye, MyInfosEditRadio.class, "eyeColour"},
            {R.id.editHair, R.id.labelHair, R.id.textHair, MyInfosEditRadio.class, "hairColour"},
            {R.id.editWearingStyle, R.id.labelWearingStyle, R.id.textWearingStyle, MyInfosEditRadio.class, "wearingStyle"},
            {R.id.editCigarette, R.id.labelCigarette, R.id.textCigarette, MyInfosEditRadio.class, "cigarette"},
            {R.id.editSilhouette, R.id.labelSilouhette, R.id.textSilhouette, MyInfosEditRadio.class, "bodyShape"},
            {R.id.editOrigin, R.id.labelOrigin, R.id.textOrigin, MyInfosEditRadio.class, "origin"},
            {R.id.editAlcool, R.id.labelAlcool, R.id.textAlcool, MyInfosEditRadio.class, "alcool"},
            {R.id.editZodiac, R.id.labelZodiac, R.id.textZodiac, MyInfosEditRadio.class, "zodiac"},
            {R.id.editEducationLevel, R.id.labelEducationLevel, R.id.textEducationLevel, MyInfosEditRadio.class, "educationLevel"},
            {R.id.editActivity, R.id.labelActivity, R.id.textActivity, MyInfosEditRadio.class, "activity"},
            {R.id.editMonthlyIncome, R.id.labelMonthlyIncome, R.id.textMonthlyIncome, MyInfosEditRadio.class, "monthlyIncome"},
            {R.id.editPersonnalVehicle, R.id.labelPersonnalVehicul, R.id.textPersonnalVehicul, MyInfosEditRadio.class, "personalVehicle"},
            {R.id.editCurrentHousing, R.id.labelCurrentHousing, R.id.textCurrentHousing, MyInfosEditRadio.class, "currentHousing"},
            {R.id.editOwner, R.id.labelOwner, R.id.textOwner, MyInfosEditRadio.class, "isOwner"},
            {R.id.editReligion, R.id.labelReligion, R.id.textReligion, MyInfosEditRadio.class, "religion"},
            {R.id.editChildren, R.id.labelChildren, R.id.textChildren, MyInfosEditRadio.class, "children"},
            {R.id.editLongestRelation, R.id.labelLongestRelation, R.id.textLongestRelation, MyInfosEditRadio.class, "longestRelation"},
            {R.id.editLongtermRelationships, R.id.labelLongtermRelationships, R.id.textLongtermRelationships, MyInfosEditRadio.class, "longtermRelationships"},
            {R.id.editSingleSince, R.id.labelSingleSince, R.id.textSingleSince, MyInfosEditRadio.class, "singleSince"},
            {R.id.editRelationType, R.id.labelRelationType, R.id.textRelationType, MyInfosEditRadio.class, "relationType"},
            {R.id.editPets, R.id.labelPets, R.id.textPets, MyHobbiesEdit.class, "pets"},
            {R.id.editFood, R.id.labelFood, R.id.textFood, MyHobbiesEdit.class, "food"},
            {R.id.editParticularity, R.id.labelParticularity, R.id.textParticularity, MyHobbiesEdit.class, "particularities"},
            {R.id.editPersonality1, R.id.labelPersonality1, R.id.textPersonality1, MyHobbiesEdit.class, "personalities"},
            {R.id.editParfum, R.id.labelParfum, R.id.textParfum, MyInfosEditText.class, "parfum"},
    };

    @Test
    public void everyFieldShowsTheServerAndOpensItsEditor() {
        openInfos();
        awaitLoaded();
        // These values come from the seeded user that setUp signs in.
        assertEquals("Alice", text(infos, R.id.textFirstName));
        assertEquals("Paris, France", text(infos, R.id.textCity));
        assertEquals("168 cm", text(infos, R.id.textHeight));
        for (Object[] field : FIELDS) {
            // Columns 0 to 2 are clicked in turn, so the icon, the label and the value must each
            // start the same editor with the same criteria.
            for (int i = 0; i < 3; i++) {
                infos.findViewById((Integer) field[i]).performClick();
                Intent editor = AppHost.nextScreen();
                assertEquals(((Class<?>) field[3]).getName(), editor.getComponent().getClassName());
                assertEquals(field[4], editor.getStringExtra("criteria"));
            }
            // A dash would mean the field is empty, so every FIELDS row must be filled for the
            // seeded user.
            assertNotEquals("-", text(infos, (Integer) field[2]));
        }
        // The add-hobbies control switches tabs instead of starting an activity; position 2 is the
        // third tab, counted from 0.
        infos.findViewById(R.id.addHobbies).performClick();
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) infos.findViewById(R.id.tablayout)).getSelectedTabPosition());
    }

    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        // getShownDialogs also keeps dialogs dismissed since they were shown, so only those still
        // showing are kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** Both tabs fail to load with an expired session: their dialogs' cancel covers or hides, retry loads again. */
    @Test
    public void aFailedLoadOffersRetryAndCancel() {
        ((MyApplication) RuntimeEnvironment.getApplication()).setAccessToken("expired");
        openInfos();
        // Both loads fail, and each failure shows its own dialog, hence the wait for two.
        AppHost.await(() -> shownDialogs().size() == 2);
        for (Dialog dialog : shownDialogs()) {
            dialog.findViewById(R.id.cancelButton).performClick();
        }
        assertEquals(View.VISIBLE, infos.findViewById(R.id.cover_view).getVisibility());
        assertEquals(View.GONE, infos.findViewById(R.id.editHobbies).getVisibility());

        // Counts every dialog shown so far, dismissed ones included, before the second opening.
        // Example: 2 from the first round, then 2 more when the tab reopens, and 2 more after both
        // retries, giving count + 4.
        List<Dialog> before = ShadowDialog.getShownDialogs();
        int count = before.size();
        // Builds a second InfosActivity; the first one's dialogs were cancelled above, so they are
        // not counted as showing.
        openInfos();
        AppHost.await(() -> shownDialogs().size() == 2);
        for (Dialog dialog : shownDialogs()) {
            dialog.findViewById(R.id.retryButton).performClick();
        }
        // Each retry asked the server again, and each failed again.
        AppHost.await(() -> shownDialogs().size() == 2 && ShadowDialog.getShownDialogs().size() == count + 4);
    }

    private void type(MyInfosEditText editor, String value) {
        ((EditText) editor.findViewById(R.id.editText)).setText(value);
        editor.findViewById(R.id.validateButton).performClick();
    }

    @Test
    public void theFirstNameTakesTwoToTwentyLettersWithOneSeparator() throws Exception {
        openInfos();
        awaitLoaded();
        MyInfosEditText editor = editor(R.id.editText);
        // "A" is one letter, below two. The second name runs a to u, 21 letters, above twenty. A
        // pipe is not a letter, and "--" puts two separators side by side.
        String[][] refused = {{"A", "first_name_minimum"}, {"Abcdefghijklmnopqrstu", "first_name_maximum"},
                {"Jean|Pierre", "first_name_only_letters"}, {"Jean--Pierre", "first_name_only_letters"}};
        for (String[] name : refused) {
            type(editor, name[0]);
            // The table holds resource names, resolved here to string ids at run time.
            int message = editor.getResources().getIdentifier(name[1], "string", editor.getPackageName());
            assertEquals(editor.getString(message), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
            // Dismissing the dialog with OK leaves only the editor for the next attempt, so
            // getLatestDialog then refers to the next error.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        }
        // After four refusals the editor is still open.
        assertTrue(!editor.isFinishing());
        // Accepted: accented letters and one hyphen.
        type(editor, "Anne-Élise");
        AppHost.await(editor::isFinishing);
        assertEquals("Anne-Élise", saved("firstname"));
        // The tab shows the new name only after a pause and resume.
        controller.pause().resume();
        AppHost.await(() -> text(infos, R.id.textFirstName).equals("Anne-Élise"));
    }

    @Test
    public void thePerfumeKeepsTwentyPlainCharactersAndClearsToNull() throws Exception {
        openInfos();
        awaitLoaded();
        MyInfosEditText editor = editor(R.id.editParfum);
        EditText field = editor.findViewById(R.id.editText);
        // Clears the seeded perfume, so the 20-character count starts from empty.
        field.setText("");
        // Typed piece by piece: spaces collapse, an emoji is refused, and the text stops at 20.
        for (String typed : new String[]{"Eau  de rose", "\uD83C\uDF39", " du jardin fleuri"}) {
            // append sends each piece through the field's input handling separately. Worked: "Eau
            // de rose" becomes "Eau de rose" (11 characters), the rose emoji is dropped, and " du
            // jardin fleuri" is cut after " du jardi" (9 more), giving 20.
            field.append(typed);
        }
        assertEquals("Eau de rose du jardi", field.getText().toString());
        // The counter label is the string resource formatted with the current length, 20.
        assertEquals(editor.getString(R.string.textLengthParfum, 20), text(editor, R.id.editTextLength));
        validate(editor);
        // A non-empty perfume is stored as an object holding the text under "value".
        assertEquals("Eau de rose du jardi", ((JSONObject) saved("parfum")).getString("value"));

        // Reopens the tab and starts the editor from the value view this time, not the icon.
        openInfos();
        awaitLoaded();
        editor = editor(R.id.textParfum);
        ((EditText) editor.findViewById(R.id.editText)).setText("");
        validate(editor);
        // Saving an empty text stores JSON null, not an empty object.
        assertEquals(JSONObject.NULL, saved("parfum"));
    }

    @Test
    public void eachEditorSavesItsFieldOnTheServer() throws Exception {
        openInfos();
        awaitLoaded();
        // City: searched without accents, picked, saved with its country.
        MyInfosEditCity city = editor(R.id.editCity);
        android.widget.AutoCompleteTextView search = city.findViewById(R.id.autoCompleteTextView);
        // Lower case, no accent and a space instead of the hyphen still match exactly one city.
        search.setText("saint e");
        AppHost.await(() -> search.getAdapter().getCount() == 1);
        // The suggestion tapped in the drop-down list.
        android.widget.ListView list = new android.widget.ListView(city);
        list.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(list, null, 0, 0);
        validate(city);
        // The server keeps only the city name; the tab adds ", France" when showing it (checked at
        // the end).
        assertEquals("Saint-Étienne", saved("city"));

        MyInfosEditGender gender = editor(R.id.editLookingForGender);
        gender.findViewById(R.id.lookingForWoman).performClick();
        validate(gender);
        assertEquals("F", saved("lookingFor"));

        MyInfosEditSeekBar height = editor(R.id.editHeight);
        ((RangeBar) height.findViewById(R.id.rangebar)).setSeekPinByValue(172);
        validate(height);
        assertEquals(172, saved("height"));

        MyInfosEditDate dob = editor(R.id.editAge);
        ((DatePicker) dob.findViewById(R.id.datePicker)).updateDate(1990, 4, 20);
        validate(dob);
        assertTrue(((String) saved("dob")).startsWith("1990-05-2"));

        // Every single-choice field takes another of its options.
        for (Object[] field : FIELDS) {
            // Identity comparison on Class objects picks the MyInfosEditRadio rows only.
            if (field[3] == MyInfosEditRadio.class) {
                MyInfosEditRadio radio = editor((Integer) field[0]);
                ViewGroup options = radio.findViewById(R.id.radioGroup);
                // At least two options are needed so there is always one other than the current.
                AppHost.await(() -> options.getChildCount() > 1);
                Object before = saved((String) field[4]);
                // The current option's id, or -1 when the field holds no object, for example
                // JSONObject.NULL.
                int current = before instanceof JSONObject ? ((JSONObject) before).optInt("id", -1) : -1;
                // Each option's tag is its id. Example: current id 3 and the first option tagged 3
                // picks child 1; otherwise child 0 is picked, which differs from the current.
                View other = options.getChildAt((Integer) options.getChildAt(0).getTag() == current ? 1 : 0);
                other.performClick();
                validate(radio);
                assertEquals(other.getTag(), ((JSONObject) saved((String) field[4])).getInt("id"));
            }
        }
        // Every several-choice field: one option more or less, the rest kept.
        for (int id : new int[]{R.id.editPets, R.id.editFood, R.id.editParticularity, R.id.editPersonality1}) {
            MyHobbiesEdit several = editor(id);
            ViewGroup boxes = several.findViewById(R.id.choices);
            AppHost.await(() -> boxes.getChildCount() > 0);
            CheckBox first = (CheckBox) boxes.getChildAt(0);
            // Flipping the first box adds or removes one option and leaves the others as they
            // were.
            first.setChecked(!first.isChecked());
            // The ids of all boxes checked after the flip form the exact set the server must then
            // hold.
            Set<Integer> checked = new HashSet<>();
            for (int i = 0; i < boxes.getChildCount(); i++) {
                if (((CheckBox) boxes.getChildAt(i)).isChecked()) {
                    checked.add((Integer) boxes.getChildAt(i).getTag());
                }
            }
            // The criteria "food" is stored under "foods"; every other list is stored under its
            // criteria name.
            String key = several.getIntent().getStringExtra("criteria").equals("food") ? "foods" : several.getIntent().getStringExtra("criteria");
            validate(several);
            assertEquals(checked, ids((JSONArray) saved(key)));
        }
        // Pausing and resuming makes the tab show the saved city, height and gender.
        controller.pause().resume();
        AppHost.await(() -> text(infos, R.id.textCity).equals("Saint-Étienne, France"));
        assertEquals("172 cm", text(infos, R.id.textHeight));
        assertEquals(infos.getString(R.string.a_woman), text(infos, R.id.textLookingFor));
    }

    /** A save refused (an expired session) or failed (no network) says so as the editor closes. */
    @Test
    public void aSaveThatDidNotHappenIsSaid() {
        openInfos();
        awaitLoaded();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String token = app.getAccessToken();
        // Refused round: the session token is replaced after the editor opens, so the editor loads
        // normally and only its save is rejected.
        int[] refused = {R.id.editLookingForGender, R.id.editAge, R.id.editHeight, R.id.editText, R.id.editParfum};
        // Failed round: the network is cut while the token stays valid.
        int[] failed = {R.id.editHeight, R.id.editText};
        for (int[] fields : new int[][]{refused, failed}) {
            for (int id : fields) {
                // The network is down only during the failed round.
                AppHost.offline(fields == failed);
                infos.findViewById(id).performClick();
                Activity editor = AppHost.open(AppHost.nextScreen());
                app.setAccessToken(fields == refused ? "expired" : token);
                if (id == R.id.editParfum) {
                    ((EditText) editor.findViewById(R.id.editText)).setText("Musc");
                }
                // Clears earlier toasts, so the check below sees only this save's message.
                ShadowToast.reset();
                validate(editor);
                assertEquals(editor.getString(R.string.toast_unexpected_error), ShadowToast.getTextOfLatestToast());
                // Restores the real token before the next field's editor opens.
                app.setAccessToken(token);
            }
        }
    }

    /** Lists emptied elsewhere (the editors save an empty list) show a dash on the next visit. */
    @Test
    public void anEmptiedListShowsADash() {
        openInfos();
        awaitLoaded();
        // Empties the four lists directly on the server, under the keys the server uses, including
        // "foods".
        AppHost.call("PATCH", "/api/users/u1/details?access_token=" + ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken(),
                "{\"personalities\":[],\"particularities\":[],\"pets\":[],\"foods\":[]}");
        // The pause and resume makes the tab reload; the wait passes only when all four value
        // views show a dash.
        controller.pause().resume();
        int[] lists = {R.id.textPersonality1, R.id.textParticularity, R.id.textPets, R.id.textFood};
        AppHost.await(() -> {
            for (int id : lists) {
                if (!text(infos, id).equals("-")) {
                    return false;
                }
            }
            return true;
        });
    }
}
