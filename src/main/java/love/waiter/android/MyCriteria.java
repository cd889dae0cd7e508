/*
 * Shows the signed-in user's partner search criteria and opens an editor screen for each one. On
 * every resume it fetches the user's details and criteria from the backend and fills each row,
 * showing "-" where a value is absent. Only after that does it attach the click handlers, which
 * read the stored user to prefill the editors through intent extras. Editors are started without
 * expecting a result, so edited values appear through the next reload in onResume. Back and home
 * navigation check whether criteria changed today, after the last profile fetch, with no result so
 * far, and if so ask the caller or main screen to rerun the search.
 */
package love.waiter.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import love.waiter.android.activities.hobbies.MyHobbiesEdit;
import love.waiter.android.activities.infos.MyInfosEditGender;
import love.waiter.android.activities.infos.MyInfosEditRadio;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.GenericElement;
import love.waiter.android.dto.SearchCriteria;
import love.waiter.android.dto.User;
import love.waiter.android.fragments.ProfilAccueilFragment;
import love.waiter.android.helpers.TimeDateHelper;
import love.waiter.android.services.WaiterService;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyCriteria extends AppCompatActivity {
    private static final String TAG = MyCriteria.class.getSimpleName();
    /**
     * Null until the first successful response; populate sets it and only then attaches the click
     * handlers that dereference it.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.criteria);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        // The custom toolbar TextView carries the visible title in a font loaded from assets,
        // while the action bar's own title is blanked below so the text is not shown twice.
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        title.setText(getString(R.string.my_criteria_long));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, not just on creation, so values saved by an editor screen are
        // shown when the user comes back here.
        loadUserInfos(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken());
    }

    /**
     * Attaches every row's click handler; it runs from populate, so each handler can assume user
     * is set. Calling it again on a later resume replaces the previous handlers on the same views.
     */
    private void setListener() {
        // Without saved criteria the range editors open on their own defaults.
        if (user.get_searchCriteria() == null) {
            user.set_searchCriteria(new SearchCriteria());
        }
        // Text and icon of each row open the same editor with the same extras; MyInfosEditGender
        // is told which field to edit by the "criteria" key and gets an empty string when no
        // preference is saved.
        findViewById(R.id.textLookingForGender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditGender.class);
                i.putExtra("criteria", "lookingFor");
                if (user == null) finish();
                if (user.get_details().getLookingFor() != null) {
                    i.putExtra("value", user.get_details().getLookingFor());
                } else {
                    i.putExtra("value", "");
                }
                startActivity(i);
            }
        });

        findViewById(R.id.editLookingForGender).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditGender.class);
                i.putExtra("criteria", "lookingFor");
                if (user.get_details().getLookingFor() != null) {
                    i.putExtra("value", user.get_details().getLookingFor());
                } else {
                    i.putExtra("value", "");
                }
                startActivity(i);
            }
        });

        findViewById(R.id.editLookingForAge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForAge");
                Calendar cal = Calendar.getInstance();
                // Default time zone

                cal.setTime(user.get_details().getDob());


                // Age is whole years from 5 February of the birth year to today, so only the birth
                // year from getDob matters.
                LocalDate date = new LocalDate(cal.get(Calendar.YEAR), 2, 5);
                LocalDate now = new LocalDate();
                Years age = Years.yearsBetween(date, now);
                // Defaults are age minus and plus ten, with a floor of 18 and a ceiling of 99: age
                // 25 gives 18 to 35, age 40 gives 30 to 50, and age 92 gives 82 to 99.
                int min = (age.getYears() < 28) ? (18) : (age.getYears() - 10);
                int max = (age.getYears() > 89) ? (99) : (age.getYears() + 10);
                // Each saved bound overrides its default on its own, so a saved minimum with no
                // saved maximum is paired with the computed maximum.
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getMinAge() != null) {
                    i.putExtra("min", user.get_searchCriteria().getMinAge());
                } else {
                    i.putExtra("min", min);
                }
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getMaxAge() != null) {
                    i.putExtra("max", user.get_searchCriteria().getMaxAge());
                } else {
                    i.putExtra("max", max);
                }
                startActivity(i);
            }
        });
        findViewById(R.id.textLookingForAge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same editor, with the same defaults, as the age icon.
                findViewById(R.id.editLookingForAge).performClick();
            }
        });
        findViewById(R.id.editLookingForWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForWeight");
                // Unlike age, weight, height and distance pass the saved values as they are, with
                // no computed fallback.
                i.putExtra("min", user.get_searchCriteria().getMinWeight());
                i.putExtra("max", user.get_searchCriteria().getMaxWeight());
                startActivity(i);
            }
        });
        findViewById(R.id.textLookingForWeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForWeight");
                i.putExtra("min", user.get_searchCriteria().getMinWeight());
                i.putExtra("max", user.get_searchCriteria().getMaxWeight());
                startActivity(i);
            }
        });
        findViewById(R.id.editLookingForHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForHeight");
                i.putExtra("min", user.get_searchCriteria().getMinHeight());
                i.putExtra("max", user.get_searchCriteria().getMaxHeight());
                startActivity(i);
            }
        });
        findViewById(R.id.textLookingForHeight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForHeight");
                i.putExtra("min", user.get_searchCriteria().getMinHeight());
                i.putExtra("max", user.get_searchCriteria().getMaxHeight());
                startActivity(i);
            }
        });

        findViewById(R.id.editLookingForDistance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForDistance");
                // Distance is a single bound: only "max" is sent, holding the saved search radius.
                i.putExtra("max", user.get_searchCriteria().getSearchRadius());

                startActivity(i);
            }
        });
        findViewById(R.id.textLookingForDistance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyCriteriaEditRangeBar.class);
                i.putExtra("criteria", "editLookingForDistance");
                i.putExtra("max", user.get_searchCriteria().getSearchRadius());
                startActivity(i);
            }
        });

        findViewById(R.id.textLookingForChildren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditRadio.class);
                // MyInfosEditRadio picks its list from the "criteria" key; "val" carries the id of
                // the saved choice and is left out when nothing is saved.
                i.putExtra("criteria", "childrenQuantity");
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getChildrenQuantity() != null) {
                    i.putExtra("val", user.get_searchCriteria().getChildrenQuantity().getId());
                }
                startActivity(i);
            }
        });

        findViewById(R.id.editLookingForChildren).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditRadio.class);
                i.putExtra("criteria", "childrenQuantity");
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getChildrenQuantity() != null) {
                    i.putExtra("val", user.get_searchCriteria().getChildrenQuantity().getId());
                }
                startActivity(i);
            }
        });

        findViewById(R.id.textLookingForEducationLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditRadio.class);
                // Education and cigarette use "lookingFor"-prefixed keys, unlike
                // "childrenQuantity", and the editor matches on the exact string.
                i.putExtra("criteria", "lookingForEducationLevel");
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getEducationLevel() != null) {
                    i.putExtra("val", user.get_searchCriteria().getEducationLevel().getId());
                }
                startActivity(i);
            }
        });

        findViewById(R.id.editLookingForEducationLevel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditRadio.class);
                i.putExtra("criteria", "lookingForEducationLevel");
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getEducationLevel() != null) {
                    i.putExtra("val", user.get_searchCriteria().getEducationLevel().getId());
                }
                startActivity(i);
            }
        });

        findViewById(R.id.editLookingForCigarette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditRadio.class);
                i.putExtra("criteria", "lookingForCigarette");
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getCigarette() != null) {
                    i.putExtra("val", user.get_searchCriteria().getCigarette().getId());
                }
                startActivity(i);
            }
        });

        findViewById(R.id.textLookingForCigarette).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyCriteria.this, MyInfosEditRadio.class);
                i.putExtra("criteria", "lookingForCigarette");
                if (user.get_searchCriteria() != null && user.get_searchCriteria().getCigarette() != null) {
                    i.putExtra("val", user.get_searchCriteria().getCigarette().getId());
                }
                startActivity(i);
            }
        });

        // Religion and origin go through shared helpers, which the extra rows built in populate
        // also call, so every row of a list opens the same multi-choice editor.
        findViewById(R.id.textLookingForReligion).setOnClickListener(view -> editReligion());
        findViewById(R.id.editLookingForReligion).setOnClickListener(view -> editReligion());

        findViewById(R.id.textLookingForOrigin).setOnClickListener(view -> editOrigin());
        findViewById(R.id.editLookingForOrigin).setOnClickListener(view -> editOrigin());
    }

    /**
     * Asks the backend for the user's record, passing the access token and current language, and
     * hands the result to populate on the main thread through Retrofit's enqueue.
     */
    private void loadUserInfos(String id, String accessToken) {
        WaiterService service = WaiterApi.getInstance().getClient();
        // The filter is sent as a JSON string of the form {"fields":[...]} naming the seven
        // properties this screen reads, including the three used by the relaunch check.
        JsonObject filters = new JsonObject();
        JsonArray fields = new JsonArray();
        fields.add("id");
        fields.add("_details");
        fields.add("_searchCriteria");
        fields.add("nr");
        fields.add("criteriaModified");
        fields.add("lastGetProfiles");
        fields.add("device");
        filters.add("fields", fields);

        Call<User> call = service.userDetails(id, filters.toString(), accessToken, LocaleUtils.getLanguageCode(getResources()));
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // A successful response fills the screen; an HTTP error only logs the parsed error
                // body, leaving the layout's own texts and no click handlers.
                if (response.isSuccessful()) {
                    User body = response.body();
                    populate(body);
                } else {
                    try {
                        // Parsing can throw if the error body is not JSON or cannot be read; the
                        // catch keeps that from crashing the callback.
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        Log.d(TAG, jObjError.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                // A network failure closes the screen instead of showing an empty one.
                MyCriteria.this.finish();
                Log.e("WAITER", "ERROR GETTING UserDetails");
            }
        });
    }

    /**
     * Stores the user, writes each criterion into its row, rebuilds the extra rows for the
     * religion and origin lists, attaches the handlers and decides whether to show the relaunch
     * button.
     */
    private void populate(User user) {
        this.user = user;
        // Only "M" maps to the man string; any other non-null value shows the woman string.
        if (user.get_details().getLookingFor() != null) {
            ((TextView) findViewById(R.id.textLookingForGender)).setText(getString(user.get_details().getLookingFor().equals("M") ? R.string.a_man_to_delete : R.string.a_woman));
        } else {
            ((TextView) findViewById(R.id.textLookingForGender)).setText("-");
        }
        // The radius is shown truncated to whole kilometres, for example 25.7 becomes "25 km".
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getSearchRadius() != null) {
            ((TextView) findViewById(R.id.textLookingForDistance)).setText(user.get_searchCriteria().getSearchRadius().intValue() + " " + getString(R.string.distance_km));
        } else {
            ((TextView) findViewById(R.id.textLookingForDistance)).setText("-");
        }
        // Age needs both bounds; with only one saved the row shows "-".
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getMinAge() != null && user.get_searchCriteria().getMaxAge() != null) {
            ((TextView) findViewById(R.id.textLookingForAge)).setText(user.get_searchCriteria().getMinAge() + " - " + user.get_searchCriteria().getMaxAge() + " " + getString(R.string.years));
        } else {
            ((TextView) findViewById(R.id.textLookingForAge)).setText("-");
        }
        // Height and weight show the display strings rather than the raw numbers the editors
        // receive.
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getMinHeightDisplay() != null && user.get_searchCriteria().getMaxHeightDisplay() != null) {
            ((TextView) findViewById(R.id.textLookingForHeight)).setText(user.get_searchCriteria().getMinHeightDisplay() + " - " + user.get_searchCriteria().getMaxHeightDisplay());
        } else {
            ((TextView) findViewById(R.id.textLookingForHeight)).setText("-");
        }
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getMinWeightDisplay() != null && user.get_searchCriteria().getMaxWeightDisplay() != null) {
            ((TextView) findViewById(R.id.textLookingForWeight)).setText(user.get_searchCriteria().getMinWeightDisplay() + " - " + user.get_searchCriteria().getMaxWeightDisplay());
        } else {
            ((TextView) findViewById(R.id.textLookingForWeight)).setText("-");
        }
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getChildrenQuantity() != null) {
            ((TextView) findViewById(R.id.textLookingForChildren)).setText(getValueToDisplay(user.get_searchCriteria().getChildrenQuantity()));
        } else {
            ((TextView) findViewById(R.id.textLookingForChildren)).setText("-");
        }
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getEducationLevel() != null) {
            ((TextView) findViewById(R.id.textLookingForEducationLevel)).setText(getValueToDisplay(user.get_searchCriteria().getEducationLevel()));
        } else {
            ((TextView) findViewById(R.id.textLookingForEducationLevel)).setText("-");
        }
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getCigarette() != null) {
            ((TextView) findViewById(R.id.textLookingForCigarette)).setText(getValueToDisplay(user.get_searchCriteria().getCigarette()));
        } else {
            ((TextView) findViewById(R.id.textLookingForCigarette)).setText("-");
        }
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getReligion() != null) {
            // The first element goes in the row from the layout; addMoreLine adds rows for the
            // rest. An empty list shows "-".
            if (user.get_searchCriteria().getReligion().size() > 0) {
                ((TextView) findViewById(R.id.textLookingForReligion)).setText(getValueToDisplay(user.get_searchCriteria().getReligion().get(0)));
            } else {
                ((TextView) findViewById(R.id.textLookingForReligion)).setText("-");
            }
            TableLayout table = findViewById(R.id.tableLayoutReligion);
            // Removes from the last child down to index 1, so indices stay valid and the row from
            // the layout at index 0 survives; without this, each resume would add another copy of
            // the extra rows.
            for (int i = table.getChildCount() - 1; i > 0; i--) {
                table.removeViewAt(i);
            }
            // Extra rows are only needed from the second element onward, since the first already
            // sits in the layout row.
            if (user.get_searchCriteria() != null && user.get_searchCriteria().getReligion().size() > 1) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editReligion();
                    }

                };
                addMoreLine(user.get_searchCriteria().getReligion(), table, listener);
            }
        } else {
            ((TextView) findViewById(R.id.textLookingForReligion)).setText("-");
        }
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getOrigin() != null) {
            if (user.get_searchCriteria().getOrigin().size() > 0) {
                ((TextView) findViewById(R.id.textLookingForOrigin)).setText(getValueToDisplay(user.get_searchCriteria().getOrigin().get(0)));
            } else {
                ((TextView) findViewById(R.id.textLookingForOrigin)).setText("-");
            }

            TableLayout table = findViewById(R.id.tableLayoutOrigin);
            for (int i = table.getChildCount() - 1; i > 0; i--) {
                table.removeViewAt(i);
            }
            if (user.get_searchCriteria().getOrigin() != null && user.get_searchCriteria().getOrigin().size() > 1) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editOrigin();
                    }

                };
                addMoreLine(user.get_searchCriteria().getOrigin(), table, listener);
            }
        } else {
            ((TextView) findViewById(R.id.textLookingForOrigin)).setText("-");
        }

        // Handlers are attached last so they see the user just stored.
        setListener();
        // Midnight today bounds the relaunch check: with no result so far, a fetch at 08:00 and
        // criteria changed at 10:00 the same day, the button is shown; a change made yesterday, or
        // before the last fetch, keeps it hidden.
        Date startOfDay = TimeDateHelper.getCurrentMidnightDate();
        Log.d(TAG, "startOfDay=" + startOfDay);
        Log.d(TAG, "getCriteriaModified=" + user.getCriteriaModified());
        //affichage du bouton pour relancer la recherche si le user n'a pas encore eu de bonne réponne aujourd'hui et qu'il a changer sons critère de recherche depuis le début de la journée
        if (user.getNoResult() != null && user.getNoResult() && user.getCriteriaModified() != null && user.getCriteriaModified().after(startOfDay) && user.getLastGetProfiles() != null && user.getCriteriaModified().after(user.getLastGetProfiles())) {
            TextView relaunchSearch = findViewById(R.id.relaunchSearch);
            relaunchSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MyCriteria.this, SearchInProgressScreen.class));
                }
            });
            // The button is only ever made visible here, so once shown it stays visible while this
            // activity lives.
            relaunchSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns an optional element into row text: "-" when the element or its value is null,
     * otherwise its value.
     */
    private String getValueToDisplay(GenericElement genericElement) {
        String value = "-";
        if (genericElement != null && genericElement.getValue() != null) {
            value = genericElement.getValue();
        }
        return value;
    }

    @Override
    public void onBackPressed() {
        //on teste si le user n'a pas encore eu de résultat aujourd'hui
        Date startOfDay = TimeDateHelper.getCurrentMidnightDate();
        // CLEAR_TOP means that if Main is already in the task, the activities above it, this one
        // included, are closed instead of a new Main being stacked.
        Intent i = new Intent(this, Main.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "referer" extra decides where back goes: when started from ProfilAccueilFragment
        // this screen just closes and reports through its result; otherwise it navigates to Main
        // explicitly.
        String extras = getIntent().getStringExtra("referer");
        if (extras != null && extras.equals("ProfilAccueilFragment")) {
            // Same test as the relaunch button in populate; user may still be null if back is
            // pressed before the response arrives, and then no update is requested.
            if (user != null && user.getNoResult() != null && user.getNoResult() && user.getCriteriaModified() != null && user.getCriteriaModified().after(startOfDay) && user.getLastGetProfiles() != null && user.getCriteriaModified().after(user.getLastGetProfiles())) {
                // CRITERIA_UPDATE as the result code tells the calling fragment to rerun the
                // search; otherwise no result is set before finishing.
                setResult(ProfilAccueilFragment.CRITERIA_UPDATE, new Intent());
            }
            this.finish();
        } else {
            if (user != null && user.getNoResult() != null && user.getNoResult() && user.getCriteriaModified() != null && user.getCriteriaModified().after(startOfDay) && user.getLastGetProfiles() != null && user.getCriteriaModified().after(user.getLastGetProfiles())) {
                // Asks Main to refresh when it resumes, under the same condition as the result
                // code above.
                i.putExtra("needUpdateOnResume", true);
            }
            i.putExtra("fragment", "ChoicePageFragment");
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back button, including the
            // search-update signal.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Editors are started with startActivity, so no results come back here; refreshing relies
        // on onResume.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds one row per element from index 1 onward, each with an empty label cell, the value and
     * an edit icon, all in the same column layout as the row from the layout; a list of one or
     * none adds nothing.
     */
    private void addMoreLine(ArrayList<GenericElement> elements, TableLayout table, View.OnClickListener listener) {
        for (int i = 1; i < elements.size(); i++) {
            Log.d(TAG, getValueToDisplay(elements.get(i)));


            TableRow tableRow = new TableRow(this);
            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
            // The 20 dp top padding spaces each added row from the one above.
            tableRow.setPadding(0, ActivitiesHelper.dpToPx(20, this), 0, 0);
            tableRow.setLayoutParams(rowParams);


            TextView label = new TextView(this);
            TableRow.LayoutParams labelParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            // Label, value and icon share the row width by weights 3, 7 and 1, so the value takes
            // most of it.
            labelParams.weight = 3;
            label.setPadding(ActivitiesHelper.dpToPx(20, this), 0, 0, 0);
            label.setLayoutParams(labelParams);
            label.setText("");
            tableRow.addView(label);


            TextView valueText = new TextView(this);
            TableRow.LayoutParams valueParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
            valueParams.weight = 7;
            valueParams.column = 0;
            valueText.setLayoutParams(valueParams);
            valueText.setText(getValueToDisplay(elements.get(i)));
            valueText.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_3));
            valueText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            // Both the value and the icon open the list editor, matching the text and icon of the
            // first row.
            valueText.setOnClickListener(listener);
            tableRow.addView(valueText);

            ImageView edit = new ImageView(this);
            TableRow.LayoutParams editParams = new TableRow.LayoutParams();
            editParams.weight = 1;
            editParams.width = ActivitiesHelper.dpToPx(10, MyCriteria.this);
            editParams.height = ActivitiesHelper.dpToPx(20, MyCriteria.this);
            edit.setLayoutParams(editParams);
            edit.setImageResource(R.drawable.gestion_profil_modifier);
            edit.setOnClickListener(listener);

            tableRow.addView(edit);


            table.addView(tableRow);

        }
    }

    /**
     * Sends the ids of all saved religions as "valNum"; when criteria or the list is null the
     * extra is left out, while an empty list sends an empty one.
     */
    private void editReligion() {
        Intent i = new Intent(MyCriteria.this, MyHobbiesEdit.class);
        i.putExtra("criteria", "religion");
        ArrayList<Integer> list = new ArrayList<>();
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getReligion() != null) {
            for (GenericElement element : user.get_searchCriteria().getReligion()) {
                list.add(element.getId());
            }
            i.putExtra("valNum", list);
        }
        startActivity(i);
    }

    /**
     * Same as editReligion, for the saved origins under the "origin" key.
     */
    private void editOrigin() {
        Intent i = new Intent(MyCriteria.this, MyHobbiesEdit.class);
        i.putExtra("criteria", "origin");
        ArrayList<Integer> list = new ArrayList<>();
        if (user.get_searchCriteria() != null && user.get_searchCriteria().getOrigin() != null) {
            for (GenericElement element : user.get_searchCriteria().getOrigin()) {
                list.add(element.getId());
            }
            i.putExtra("valNum", list);
        }
        startActivity(i);
    }

}
