/*
 * Robolectric tests drive the leisure tab of InfosActivity, opened with the tab extra set to
 * hobbies, and the travel-countries editor together with its country chooser. Editors are started
 * by clicks and built through AppHost. Each result is passed back to the opener with
 * receiveResult, because the test must deliver results itself. The countries editor draws five
 * slots under its root layout. The helpers read those slots, then compare against the user's
 * countries fetched back from the server as name and position pairs.
 */
package love.waiter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import love.waiter.android.activities.hobbies.MyHobbiesChooseCountry;
import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.hobbies.MyHobbiesEditCountries;

/** The leisure tab (hobbies, sports, music, travels) and the travel countries' editor. */
@RunWith(WaiterTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LeisureTest {

    /**
     * Shared by row, name, plus, countryRows and choose; each openCountries call replaces it.
     */
    private ActivityController<MyHobbiesEditCountries> countries;

    @Before
    public void setUp() {
        // No user is signed in here; each test signs in the user whose seeded data it needs.
        AppHost.prepare();
    }

    private static String token() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getAccessToken();
    }

    /** The rows a section of the leisure tab shows under its header. */
    private static List<String> rows(Activity activity, int header) {
        View title = activity.findViewById(header);
        ViewGroup list = (ViewGroup) title.getParent();
        List<String> rows = new ArrayList<>();
        // A section's rows are the siblings after its header, up to the next RelativeLayout, which
        // is the next header. Example: header at index 4, TextViews at 5 and 6, and a
        // RelativeLayout at 7 give two rows.
        for (int i = list.indexOfChild(title) + 1; i < list.getChildCount() && !(list.getChildAt(i) instanceof RelativeLayout); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /** Runs an editor the tab opened for a result, and hands its result back to the tab. */
    private static void edit(Activity tab, int control, int... toggled) {
        tab.findViewById(control).performClick();
        Intent request = AppHost.nextScreen();
        MyHobbiesEdit editor = AppHost.open(request);
        ViewGroup boxes = editor.findViewById(R.id.choices);
        AppHost.await(() -> boxes.getChildCount() > 0);
        for (int index : toggled) {
            ((CheckBox) boxes.getChildAt(index)).toggle();
        }
        editor.findViewById(R.id.validateButton).performClick();
        AppHost.await(editor::isFinishing);
        // Delivers the editor's result code and intent to the tab, as a returning activity would.
        shadowOf(tab).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void theLeisureTabShowsEveryListOnOpeningAndItsEditorsChangeThem() {
        AppHost.signIn("+33600000001");
        // The device is known to the server, as on any visit after the first.
        AppHost.call("PUT", "/api/users/u1/device?access_token=" + token(), "{\"deviceId\":\"a1b2c3d4e5f60718\"}");
        // The "hobbies" extra opens InfosActivity on the leisure tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfosActivity.class).putExtra("tab", "hobbies");
        InfosActivity tab = Robolectric.buildActivity(InfosActivity.class, intent).setup().visible().get();
        // Each list arrives by its own request.
        AppHost.await(() -> rows(tab, R.id.relativeLayoutTravels).size() == 2 && rows(tab, R.id.relativeLayoutMusicStyles).size() == 2
                && rows(tab, R.id.relativeLayoutHobbies).size() == 3 && rows(tab, R.id.relativeLayoutSport).size() == 2);
        assertEquals(Arrays.asList("Italy", "Japan"), rows(tab, R.id.relativeLayoutTravels));
        assertEquals(Arrays.asList("Cinema", "Reading", "Travel"), rows(tab, R.id.relativeLayoutHobbies));
        assertEquals(2, rows(tab, R.id.relativeLayoutSport).size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.labelAddMusic).getVisibility());

        // Cooking and Photography added: five hobbies, no more to add.
        edit(tab, R.id.editHobbies, 2, 4);
        AppHost.await(() -> rows(tab, R.id.relativeLayoutHobbies).size() == 5);
        assertEquals(View.GONE, tab.findViewById(R.id.labelAddHooby).getVisibility());
        // A third music style: the limit of three.
        edit(tab, R.id.labelAddMusic, 1);
        AppHost.await(() -> rows(tab, R.id.relativeLayoutMusicStyles).size() == 3);
        assertEquals(View.GONE, tab.findViewById(R.id.labelAddMusic).getVisibility());
        // Unticking box 0 leaves one of the two sports, so that box was ticked.
        edit(tab, R.id.editSport, 0);
        AppHost.await(() -> rows(tab, R.id.relativeLayoutSport).size() == 1);

        // Travels: Japan replaced by Brazil, Thailand added, Italy deleted.
        tab.findViewById(R.id.editTravels).performClick();
        Intent request = AppHost.nextScreen();
        // The countries editor is built from the tab's own request, so its result can go back
        // against that request.
        openCountries(request);
        // Slot 1 held Japan, and slot 2 is the first free slot, so its plus icon adds a third
        // country.
        choose(name(1), "Brazil");
        choose(plus(2), "Thailand");
        // Deleting slot 0 shifts the rest up, leaving Brazil then Thailand.
        choose(name(0), null);
        assertEquals(Arrays.asList("Brazil", "Thailand"), countryRows());
        countries.get().findViewById(R.id.validateButton).performClick();
        AppHost.await(countries.get()::isFinishing);
        // No result intent is passed; the tab gets its travels from the server itself.
        shadowOf(tab).receiveResult(request, shadowOf(countries.get()).getResultCode(), null);
        AppHost.await(() -> rows(tab, R.id.relativeLayoutTravels).equals(Arrays.asList("Brazil", "Thailand")));
        // Positions start at 1 and are renumbered after the deletion.
        assertEquals("[[\"Brazil\",1],[\"Thailand\",2]]", savedCountries().toString());
    }

    private void openCountries(Intent intent) {
        countries = Robolectric.buildActivity(MyHobbiesEditCountries.class, intent).setup().visible();
        // Waits until the fifth slot (index 4) exists, meaning every slot has been drawn.
        AppHost.await(() -> row(4) != null);
    }

    private RelativeLayout row(int slot) {
        ViewGroup root = countries.get().findViewById(R.id.rootLinearLayout);
        // Slots start at child 3 of the root. null means that slot has not been drawn yet.
        return root.getChildCount() > 3 + slot ? (RelativeLayout) root.getChildAt(3 + slot) : null;
    }

    private View name(int slot) {
        // In a filled slot the name is child 1 of three children.
        return row(slot).getChildAt(1);
    }

    /** The plus icon: the first free slot holds only its label and the icon. */
    private View plus(int slot) {
        assertEquals(2, row(slot).getChildCount());
        return row(slot).getChildAt(1);
    }

    private List<String> countryRows() {
        List<String> names = new ArrayList<>();
        // Filled slots are read from slot 0 and reading stops at the first slot without three
        // children, so a filled slot after a gap would be missed.
        for (int slot = 0; slot < 5 && row(slot).getChildCount() == 3; slot++) {
            names.add(((TextView) name(slot)).getText().toString());
        }
        return names;
    }

    /** Taps a slot, picks a country in the chooser (null: deletes it), and comes back to the list. */
    private void choose(View slot, String country) {
        slot.performClick();
        Intent request = AppHost.nextScreen();
        MyHobbiesChooseCountry chooser = AppHost.open(request);
        // A null country taps delete instead of picking from the list.
        if (country == null) {
            chooser.findViewById(R.id.deleteCountry).performClick();
        } else {
            ListView list = chooser.findViewById(R.id.countriesList);
            AppHost.await(() -> list.getAdapter().getCount() > 0);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Clicks every list entry equal to the name, which is normally one.
                if (list.getAdapter().getItem(i).equals(country)) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        shadowOf(countries.get()).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Pausing and resuming makes the editor redraw its slots with the chooser's change; the
        // wait then lets all five slots come back.
        countries.pause().resume();
        AppHost.await(() -> row(4) != null);
    }

    /** The signed-in user's travel countries on the server: [name, position] in order. */
    private static JSONArray savedCountries() {
        try {
            JSONArray links = new JSONArray(AppHost.call("GET", "/api/usercountries?access_token=" + token(), null));
            JSONArray out = new JSONArray();
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                out.put(new JSONArray().put(link.getJSONObject("country").getString("countryName")).put(link.getInt("position")));
            }
            return out;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aDeletedCountryLeavesNoGapInThePositions() {
        AppHost.signIn("+33600000006");
        openCountries(new Intent(RuntimeEnvironment.getApplication(), MyHobbiesEditCountries.class));
        // This user has three countries: deleting slot 1 shifts the third into it, so slot 2
        // becomes the first free slot.
        choose(name(1), null);
        choose(plus(2), "Brazil");
        countries.get().findViewById(R.id.validateButton).performClick();
        AppHost.await(countries.get()::isFinishing);
        // The remaining countries are renumbered 1, 2 and 3, with no position left unused.
        assertEquals("[[\"Portugal\",1],[\"Morocco\",2],[\"Brazil\",3]]", savedCountries().toString());
    }

    /** Before a list has come (here it can't, without network) its editor doesn't open. */
    @Test
    public void anEditorWaitsForItsList() {
        AppHost.signIn("+33600000001");
        // With the network cut no list arrives, so none of the three clicks may start an editor.
        AppHost.offline(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfosActivity.class).putExtra("tab", "hobbies");
        InfosActivity tab = Robolectric.buildActivity(InfosActivity.class, intent).setup().visible().get();
        for (int id : new int[]{R.id.editHobbies, R.id.editSport, R.id.editMusicSyles}) {
            tab.findViewById(id).performClick();
        }
        assertNull(AppHost.pendingScreen());
    }

    @Test
    public void aRefusedAddKeepsTheScreenOpen() {
        AppHost.signIn("+33600000006");
        openCountries(new Intent(RuntimeEnvironment.getApplication(), MyHobbiesEditCountries.class));
        // This user's first three slots are filled, so slot 3 is the first free one.
        choose(plus(3), "Brazil");
        ((MyApplication) RuntimeEnvironment.getApplication()).setAccessToken("expired");
        countries.get().findViewById(R.id.validateButton).performClick();
        AppHost.await(() -> countries.get().getString(R.string.toast_unexpected_error).equals(ShadowToast.getTextOfLatestToast()));
        // Running the main looper's pending tasks lets any posted finish happen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(countries.get().isFinishing());
    }

    @Test
    public void deletingTheLastCountryStaysDoneAndTheScreenCloses() {
        // This user has exactly one country.
        AppHost.signIn("+33600000002");
        openCountries(new Intent(RuntimeEnvironment.getApplication(), MyHobbiesEditCountries.class));
        choose(name(0), null);
        assertEquals(new ArrayList<String>(), countryRows());
        countries.get().onBackPressed();
        AppHost.await(countries.get()::isFinishing);
        // The result code is asserted as 5 once the deletion has been saved on back.
        assertEquals(5, shadowOf(countries.get()).getResultCode());
        assertEquals(0, savedCountries().length());

        // Nothing to add and nothing to delete: back closes at once.
        openCountries(new Intent(RuntimeEnvironment.getApplication(), MyHobbiesEditCountries.class));
        countries.get().onBackPressed();
        assertEquals(true, countries.get().isFinishing());
    }

    @Test
    public void aFailedLoadDrawsNoSlot() {
        AppHost.signIn("+33600000001");
        ((MyApplication) RuntimeEnvironment.getApplication()).setAccessToken("expired");
        countries = Robolectric.buildActivity(MyHobbiesEditCountries.class).setup().visible();
        // There is no event to wait for when nothing is drawn, so the test waits half a second of
        // real time and then checks that no slot exists.
        long until = System.currentTimeMillis() + 500;
        AppHost.await(() -> System.currentTimeMillis() > until);
        assertEquals(null, row(0));
    }
}
