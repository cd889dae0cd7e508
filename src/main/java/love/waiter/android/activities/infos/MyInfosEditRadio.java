/*
 * Shows a server reference list as radio buttons and saves the chosen element id as a user detail
 * or as a search criterion. onCreate reads "criteria", builds the toolbar title from TITLES, and
 * requests the list named by SEARCH_CRITERIA (or by the criteria itself), passing the language
 * code and the "gender" extra. When the response arrives, showOptions adds one button per element.
 * The criteria field is shared by onCreate, setupToolbar and save, so it must be read from the
 * intent before setupToolbar runs. save picks its endpoint from the same SEARCH_CRITERIA lookup,
 * so the list fetched and the key saved always match.
 */
package love.waiter.android.activities.infos;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.GenericElement;
import love.waiter.android.services.WaiterService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One value to choose for a "criteria": a detail, life skill or love-life field of the user's,
 * or one of three search criteria. The options are the server's reference list in the user's
 * language, "val" (an element id) is preselected, and validate saves and closes. Up and Back
 * leave without saving.
 */
public class MyInfosEditRadio extends AppCompatActivity {

    /** The search criteria, with their list (and key) on the server. */
    private static final Map<String, String> SEARCH_CRITERIA = new HashMap<>();
    /**
     * String resource for the toolbar title of each criteria; a criteria missing here gets an
     * empty title. Search criteria reuse the labels of their detail counterparts, e.g.
     * lookingForCigarette shows label_cigarette.
     */
    private static final Map<String, Integer> TITLES = new HashMap<>();

    static {
        // A search criteria key differs from its list name except for childrenQuantity, e.g.
        // lookingForEducationLevel fetches the educationLevel list and is saved under
        // educationLevel.
        SEARCH_CRITERIA.put("childrenQuantity", "childrenQuantity");
        SEARCH_CRITERIA.put("lookingForEducationLevel", "educationLevel");
        SEARCH_CRITERIA.put("lookingForCigarette", "cigarette");
        TITLES.put("eyeColour", R.string.label_eyes);
        TITLES.put("hairColour", R.string.label_hair);
        TITLES.put("wearingStyle", R.string.label_wearing_style);
        TITLES.put("bodyShape", R.string.label_silhouette);
        TITLES.put("origin", R.string.label_origin);
        TITLES.put("cigarette", R.string.label_cigarette);
        TITLES.put("alcool", R.string.label_alcool);
        TITLES.put("zodiac", R.string.label_zodiac);
        TITLES.put("educationLevel", R.string.label_education_level);
        TITLES.put("activity", R.string.label_activity);
        TITLES.put("monthlyIncome", R.string.label_monthly_income);
        TITLES.put("personalVehicle", R.string.label_vehicle);
        TITLES.put("currentHousing", R.string.label_housing);
        TITLES.put("isOwner", R.string.label_owner);
        TITLES.put("religion", R.string.label_religion);
        TITLES.put("children", R.string.label_children);
        TITLES.put("longtermRelationships", R.string.label_longterm_relationships);
        TITLES.put("longestRelation", R.string.label_longest_relation);
        TITLES.put("singleSince", R.string.label_single_since);
        TITLES.put("relationType", R.string.label_relation_type);
        TITLES.put("familySituation", R.string.label_family_situation);
        TITLES.put("childrenQuantity", R.string.label_children);
        TITLES.put("lookingForEducationLevel", R.string.label_education_level);
        TITLES.put("lookingForCigarette", R.string.label_cigarette);
    }

    /**
     * Created once per activity from the shared API instance and used for both the list request
     * and the save request.
     */
    private final WaiterService client = WaiterApi.getInstance().getClient();
    private String criteria;
    private RadioGroup radioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_infos_edit_radio);
        criteria = getIntent().getStringExtra("criteria");
        radioGroup = findViewById(R.id.radioGroup);
        setupToolbar();
        findViewById(R.id.validateButton).setOnClickListener(v -> save());

        MyApplication application = (MyApplication) getApplication();
        // Example: criteria "lookingForCigarette" fetches "cigarette", while criteria
        // "hairColour", not being a search criterion, fetches "hairColour" itself.
        String list = SEARCH_CRITERIA.containsKey(criteria) ? SEARCH_CRITERIA.get(criteria) : criteria;
        client.getReferenceList(list, LocaleUtils.getLanguageCode(getResources()), getIntent().getStringExtra("gender"),
                application.getAccessToken()).enqueue(new Callback<List<GenericElement>>() {
            @Override
            public void onResponse(Call<List<GenericElement>> call, Response<List<GenericElement>> response) {
                // Retrofit gives a null body both for an empty success and for any error status,
                // so either case ends here with a toast; the group stays empty and validate then
                // just closes.
                if (response.body() == null) {
                    Toast.makeText(MyInfosEditRadio.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                showOptions(response.body());
            }

            @Override
            public void onFailure(Call<List<GenericElement>> call, Throwable t) {
                // A network failure leaves the screen open with no options.
                Toast.makeText(MyInfosEditRadio.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showOptions(List<GenericElement> options) {
        // hasExtra is checked first because getIntExtra falls back to 0, which would otherwise
        // preselect an element whose id is 0 when no value was passed.
        boolean hasValue = getIntent().hasExtra("val");
        int selected = getIntent().getIntExtra("val", 0);
        for (GenericElement option : options) {
            RadioButton button = new RadioButton(this);
            // RadioGroup tracks its checked button by view id, so each button made at run time
            // needs a unique id for check() and getCheckedRadioButtonId() to work.
            button.setId(View.generateViewId());
            // The tag carries the element id that save() reads back.
            button.setTag(option.getId());
            button.setText(option.getValue());
            button.setTextSize(18);
            // Adds 10 dp of vertical padding, converted to pixels for this screen's density.
            button.setPadding(0, ActivitiesHelper.dpToPx(10, this), 0, ActivitiesHelper.dpToPx(10, this));
            radioGroup.addView(button);
            if (hasValue && option.getId() == selected) {
                radioGroup.check(button.getId());
            }
        }
    }

    /** Sends {key: {"id": n}} to the details or to the search criteria, then closes. */
    private void save() {
        // With nothing checked, getCheckedRadioButtonId returns -1 and findViewById(-1) gives
        // null, so leaving without a choice saves nothing.
        View checked = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (checked == null) {
            finish();
            return;
        }
        JsonObject value = new JsonObject();
        // Casts back the element id stored as the tag in showOptions.
        value.addProperty("id", (Integer) checked.getTag());
        JsonObject body = new JsonObject();
        MyApplication application = (MyApplication) getApplication();
        Call<Void> call;
        // Example: criteria lookingForEducationLevel sends {"educationLevel": {"id": n}} to the
        // search criteria, while criteria eyeColour sends {"eyeColour": {"id": n}} to the user
        // details.
        if (SEARCH_CRITERIA.containsKey(criteria)) {
            body.add(SEARCH_CRITERIA.get(criteria), value);
            call = client.updateSearchCriteria(application.getCurrentUserId(), body, application.getAccessToken());
        } else {
            body.add(criteria, value);
            call = client.updateUserDetails(application.getCurrentUserId(), body, application.getAccessToken());
        }
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // An error status still closes the screen after the toast; only a network failure
                // keeps it open, so validate can be tried again.
                if (!response.isSuccessful()) {
                    Toast.makeText(MyInfosEditRadio.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                }
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toast.makeText(MyInfosEditRadio.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        // The typeface is loaded from the asset each time the screen is created.
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        Integer titleRes = TITLES.get(criteria);
        title.setText(titleRes != null ? getString(titleRes) : "");
        setSupportActionBar(toolbar);
        // Blanks the default action bar title so only the custom title view shows text; the home
        // arrow enabled next is what onOptionsItemSelected reacts to.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
