/*
 * Lets the user pick a city from server-backed autocomplete suggestions and saves it as the user's
 * city and country. onCreate seeds selectedCity from the "city" and "country" intent extras, and
 * the listeners on the text view keep it in step: picking a suggestion sets it, while the Delete
 * key or the clear button resets it to null. CityAutoCompleteAdapter's filter runs each search on
 * a background thread through the activity's shared call field, cancelling the previous search
 * first, and hands the results to the adapter on the main thread. saveCity sends whatever
 * selectedCity holds, or nulls, and then closes the screen.
 */
package love.waiter.android.activities.infos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.customView.DelayAutoCompleteTextView;
import love.waiter.android.dto.City;
import love.waiter.android.services.WaiterService;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyInfosEditCity extends AppCompatActivity {

    private static final String TAG = "MyInfosEditCity";

    /**
     * Used by saveCity; the adapter holds its own client for searches.
     */
    WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * The latest city search. It lives on the activity so that each new filter run can cancel the
     * one before it.
     */
    Call call;

    /**
     * The city that saveCity will send; null makes it send null city and country. Only the intent
     * extras or a pick from the suggestion list set it, and typing other characters leaves it
     * unchanged.
     */
    City selectedCity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActivitiesHelper.setStatusBarColor(MyInfosEditCity.this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_city);
        // Set the toolbar
        setupToolbar();

        Intent intent = getIntent();
        final DelayAutoCompleteTextView autoCompleteTextView = this.findViewById(R.id.autoCompleteTextView);
        autoCompleteTextView.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.waiter_pink_3));
        autoCompleteTextView.setHint(this.getString(R.string.enter_your_city));
        Log.d(TAG, "city = " + intent.getStringExtra("city"));
        // When the caller passes a city, it is shown preselected with the caret at the end, so
        // validating without touching the field saves it again. The country comes from the
        // "country" extra and may be null.
        if (intent.getStringExtra("city")!=null) {
            City aCity = new City();
            aCity.setCityName(intent.getStringExtra("city"));
            aCity.setCountryName(intent.getStringExtra("country"));
            selectedCity = aCity;
            autoCompleteTextView.setText(selectedCity.toString());
            autoCompleteTextView.setSelection(autoCompleteTextView.getText().length());
        }

        autoCompleteTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any Delete keypress drops the selection, even if one character is removed, so
                // edited text must be picked again from the list before it is saved.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    selectedCity = null;
                }
                // Enter only hides the keyboard; returning false still lets the view handle the
                // key itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        // The clear button empties both the text and the selection, so validating afterwards sends
        // null city and country.
        findViewById(R.id.suppress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoCompleteTextView.getText().clear();
                selectedCity = null;
            }
        });

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items are the City objects returned by the adapter's getItem, so the field shows
                // the same toString text as the suggestion row.
                City aCity = (City) adapterView.getItemAtPosition(position);
                autoCompleteTextView.setText(aCity.toString());
                selectedCity = aCity;
                View v = getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // The progress bar is given to the view so it can be shown while suggestions load.
        autoCompleteTextView.setLoadingIndicator(
                (ProgressBar) findViewById(R.id.pb_loading_indicator));
        // Suggestions are requested only from three typed characters on: "Par" starts a search,
        // "Pa" does not.
        autoCompleteTextView.setThreshold(3);
        autoCompleteTextView.setAdapter(new CityAutoCompleteAdapter(this));

        findViewById(R.id.validateButton).setOnClickListener(v -> {
            saveCity();
        });
    }


    /**
     * The action-bar calls at the end act on this toolbar only because setSupportActionBar runs
     * before them.
     */
    private void setupToolbar() {
        String myChosenActivityTitle = getString(R.string.choose_city);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView titlebar = toolbar.findViewById(R.id.toolbar_title);
        // Set the Typeface
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf");
        titlebar.setTypeface(font);
        titlebar.setText(myChosenActivityTitle);
        // Put the toolbar in place
        setSupportActionBar(toolbar);
        // Turn off the standard title
        getSupportActionBar().setTitle("");
        // Turn on the Home icon in a way that will ensure consistency between navigation
        // mechanisms
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * Builds the update body from selectedCity and posts it for the current user with the access
     * token.
     */
    private void saveCity() {
        JsonObject jsonObj = new JsonObject();
        if (selectedCity!=null) {
            jsonObj.addProperty("city", selectedCity.getCityName());
            jsonObj.addProperty("country", selectedCity.getCountryName());
        } else {
            // The String cast picks the addProperty(String, String) overload so a JSON null is
            // stored; a bare null would be ambiguous between the overloads.
            jsonObj.addProperty("city", (String) null);
            jsonObj.addProperty("country", (String) null);
        }
        client.updateUserDetails(((MyApplication) this.getApplication()).getCurrentUserId(),
                jsonObj, ((MyApplication) this.getApplication()).getAccessToken()).enqueue(new Callback() {
            // Retrofit reaches onResponse for any HTTP reply, including error statuses, so every
            // reply logs the same line and closes the screen.
            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "Save city and country OK");
                MyInfosEditCity.this.finish();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "Error saving city and country");
                MyInfosEditCity.this.finish();
            }
        });
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * removes the marks: "Zürich" becomes "Zurich" and "Besançon" becomes "Besancon". Letters that
     * have no decomposition stay as they are.
     */
    public static String stripAccents(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
    }

    /**
     * Home closes the screen without saving; the result still comes from the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter used to provide city results from the server to the AutoCompleteTextView.
     */
    public class CityAutoCompleteAdapter extends BaseAdapter implements Filterable {

        private static final int MAX_RESULTS = 10;

        /**
         * Replaced as a whole in publishResults and never modified in place. It starts empty, so
         * getCount is 0 before the first search.
         */
        private List<City> resultList = new ArrayList<>();

        WaiterService client = WaiterApi.getInstance().getClient();

        private Context mContext;

        /**
         * The context is used only to reach the layout inflater in getView.
         */
        public CityAutoCompleteAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public City getItem(int position) {
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.city_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text1)).setText(getItem(position).toString());
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Each call builds a fresh Filter, but all of them share the activity's call field.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // performFiltering runs on the filter's worker thread. A null constraint
                    // returns empty results with count 0, which publishResults treats as nothing
                    // found.
                    if (constraint != null) {
                        // Cancels a search that is still pending so that an older, slower reply
                        // does not arrive after a newer one.
                        if (call!=null && !call.isCanceled())
                            call.cancel();
                        // The query has its accents stripped and its spaces replaced by "%":
                        // "Saint Étienne" is sent as "Saint%Etienne".
                        call = client.findCities(stripAccents(constraint.toString()).replaceAll(" ", "%"), ((MyApplication) getApplication()).getAccessToken());
                        try {
                            // The blocking execute is acceptable here because the filter runs off
                            // the main thread; a cancelled call ends in the IOException branch.
                            Response response = call.execute();
                            if (response.isSuccessful()) {
                                // The adapter's list changes only in publishResults, on the
                                // main thread.
                                List<City> result = (List<City>) response.body();
                                filterResults.values = result;
                                // A successful reply with no body counts as zero results.
                                filterResults.count = result == null ? 0 : result.size();
                            } else {
                                try {
                                    // The error body is logged only when it parses as JSON; any
                                    // other failure is caught and printed.
                                    String errorBody = response.errorBody().string();
                                    JSONObject jsonObj = new JSONObject(errorBody);
                                    Log.d(TAG, jsonObj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With no results, the previous resultList is kept and the view is only told
                    // its data is invalid.
                    if (results != null && results.count > 0) {
                        resultList = (List<City>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }
    }

}
