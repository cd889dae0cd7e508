/*
 * Builds one checkbox per option the server returns for the criteria, caps how many may be
 * checked, and on validate sends the checked ids to the endpoint that stores that criteria. listOf
 * maps the screen's criteria name to the server's list name, which is used both to fetch the
 * options and as a JSON key. limitOf sets the cap and the label above the list, and titleOf sets
 * the toolbar text. The boxes list is the single record of what is shown and checked; showOptions
 * fills it in server order and checkedIds reads it.
 */
package love.waiter.android.activities.hobbies;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.GenericElement;
import love.waiter.android.fragments.LoisirFragment;
import love.waiter.android.services.WaiterService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Several values to choose for a "criteria": the user's hobbies, sports, music styles, pets,
 * food, particularities or personalities, or the religions and origins searched for. The options
 * come from the server, the ids in "valNum" are preselected, and validate saves the list and
 * closes with LoisirFragment.DID_CHANGE. Up and Back leave without saving.
 */
public class MyHobbiesEdit extends AppCompatActivity {

    private final WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Every checkbox built by showOptions, in server order; it is empty until the options arrive.
     */
    private final List<CheckBox> boxes = new ArrayList<>();
    private String criteria;
    /**
     * Integer.MAX_VALUE stands for no cap: the label then asks to choose several, and the limit
     * check can never trip.
     */
    private int limit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_hobbies_edit);
        criteria = getIntent().getStringExtra("criteria");
        limit = limitOf(criteria);
        setupToolbar();
        ((TextView) findViewById(R.id.limitLabel)).setText(limit == Integer.MAX_VALUE
                ? getString(R.string.choose_several) : getString(R.string.choose_at_most, limit));
        findViewById(R.id.validateButton).setOnClickListener(v -> save());

        MyApplication application = (MyApplication) getApplication();
        // The request carries the server list name, the language code, the caller's "gender" extra
        // and the access token.
        client.getReferenceList(listOf(criteria), LocaleUtils.getLanguageCode(getResources()), getIntent().getStringExtra("gender"),
                application.getAccessToken()).enqueue(new Callback<List<GenericElement>>() {
            @Override
            public void onResponse(Call<List<GenericElement>> call, Response<List<GenericElement>> response) {
                if (response.body() == null) {
                    Toast.makeText(MyHobbiesEdit.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                showOptions(response.body());
            }

            @Override
            public void onFailure(Call<List<GenericElement>> call, Throwable t) {
                Toast.makeText(MyHobbiesEdit.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The server's list for a criteria. */
    private static String listOf(String criteria) {
        // Only music and food differ, so "food" becomes "foods"; every other name, such as "pets",
        // is passed through unchanged.
        switch (criteria) {
            case "music":
                return "musicStyles";
            case "food":
                return "foods";
            default:
                return criteria;
        }
    }

    /** How many may be chosen: the profile shows 5 hobbies, 5 sports, 3 music styles and 3 personalities. */
    private static int limitOf(String criteria) {
        // Any criteria not listed, such as pets or religion, gets Integer.MAX_VALUE and so has no
        // cap.
        switch (criteria) {
            case "hobbies":
            case "sports":
                return 5;
            case "music":
            case "personalities":
                return 3;
            default:
                return Integer.MAX_VALUE;
        }
    }

    private static int titleOf(String criteria) {
        switch (criteria) {
            case "hobbies":
                return R.string.hobbies_title;
            case "sports":
                return R.string.sports_title;
            case "music":
                return R.string.music_title;
            case "pets":
                return R.string.label_pets;
            case "food":
                return R.string.label_food;
            case "particularities":
                return R.string.label_particularity;
            case "personalities":
                return R.string.label_personality;
            case "religion":
                return R.string.label_religion;
            // Any other criteria, origin included, is titled as origin.
            default:
                return R.string.label_origin;
        }
    }

    private void showOptions(List<GenericElement> options) {
        // Preselection reads "valNum"; a missing list leaves every box unchecked.
        ArrayList<Integer> selected = getIntent().getIntegerArrayListExtra("valNum");
        LinearLayout choices = findViewById(R.id.choices);
        for (GenericElement option : options) {
            CheckBox box = new CheckBox(this);
            // The tag holds the option id, which checkedIds casts back to Integer.
            box.setTag(option.getId());
            box.setText(option.getValue());
            box.setTextSize(18);
            // Boxes are checked before the listener is attached, so preselected ids do not pass
            // through the limit check.
            box.setChecked(selected != null && selected.contains(option.getId()));
            box.setOnCheckedChangeListener((button, isChecked) -> {
                // The count already includes the box just checked. With a limit of 5 and five
                // boxes checked, a sixth gives 6, which is more than 5, so it is unchecked again
                // and the toast names the limit. That uncheck calls the listener again with
                // isChecked false, which does nothing.
                if (isChecked && checkedIds().size() > limit) {
                    button.setChecked(false);
                    Toast.makeText(this, getString(R.string.choose_at_most, limit), Toast.LENGTH_SHORT).show();
                }
            });
            boxes.add(box);
            choices.addView(box);
        }
    }

    /**
     * Collects the ids of the checked boxes in display order. It runs on every check to enforce
     * the limit, and once more in save.
     */
    private List<Integer> checkedIds() {
        List<Integer> ids = new ArrayList<>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                ids.add((Integer) box.getTag());
            }
        }
        return ids;
    }

    /** Saves the chosen ids where the criteria lives, then closes with DID_CHANGE. */
    private void save() {
        MyApplication application = (MyApplication) getApplication();
        String userId = application.getCurrentUserId();
        String token = application.getAccessToken();
        List<Integer> ids = checkedIds();
        JsonArray array = new JsonArray();
        for (Integer id : ids) {
            array.add(id);
        }
        JsonObject body = new JsonObject();
        Call<?> call;
        // Hobbies, sports and music go to their own user endpoints as a plain id list. Religion
        // and origin are search criteria, sent as the criteria name mapped to the ids. Everything
        // else is a user detail keyed by its server list name; food, for example, is sent as
        // {"foods":[ids]}.
        switch (criteria) {
            case "hobbies":
                call = client.updateUserHobbies(userId, ids, token);
                break;
            case "sports":
                call = client.updateUserSports(userId, ids, token);
                break;
            case "music":
                call = client.updateUserMusicStyles(userId, ids, token);
                break;
            case "religion":
            case "origin":
                body.add(criteria, array);
                call = client.updateSearchCriteria(userId, body, token);
                break;
            default:
                body.add(listOf(criteria), array);
                call = client.updateUserDetails(userId, body, token);
        }
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    // DID_CHANGE is returned only after the server accepted the list. An HTTP
                    // error or a network failure keeps the screen open, so validate can be tried
                    // again.
                    setResult(LoisirFragment.DID_CHANGE);
                    finish();
                } else {
                    Toast.makeText(MyHobbiesEdit.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Toast.makeText(MyHobbiesEdit.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        title.setText(titleOf(criteria));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without a result, so the caller gets RESULT_CANCELED rather than
            // DID_CHANGE.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
