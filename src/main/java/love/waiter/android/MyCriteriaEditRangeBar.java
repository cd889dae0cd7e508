/*
 * Sets up one range bar from the criteria name, keeps a text label in step with its pins, and on
 * validate sends the pin values to the server's search criteria. Setup fixes the bar's ends and
 * unit for each criteria, clamps the incoming values into the bar, and switches the bar to a
 * single pin for distance. Save then reads the pins back and maps them to the server's field
 * names.
 */
package love.waiter.android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.appyvet.rangebar.RangeBar;
import com.google.gson.JsonObject;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A range of the search criteria ("criteria" editLookingForAge, Weight or Height, two pins) or
 * the search distance (editLookingForDistance, one pin), preset from "min" and "max". Validate
 * saves it and closes; Up leaves without saving.
 */
public class MyCriteriaEditRangeBar extends AppCompatActivity {

    /**
     * Read once in onCreate; the bar's ends, its one- or two-pin mode, the label format and the
     * saved fields all depend on it.
     */
    private String criteria;
    private RangeBar rangeBar;
    /**
     * Set by setup before the first showValue, which appends it to the displayed value.
     */
    private String unit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_infos_edit);
        criteria = getIntent().getStringExtra("criteria");
        rangeBar = findViewById(R.id.rangebar);
        // Any name other than the three listed, editLookingForAge included, falls to the age range
        // of 18 to 99 years.
        switch (criteria) {
            case "editLookingForWeight":
                setup(R.string.label_weight, "kg", 40, 150);
                break;
            case "editLookingForHeight":
                setup(R.string.label_height, "cm", 130, 220);
                break;
            case "editLookingForDistance":
                setup(R.string.label_distance, getString(R.string.distance_km), 5, 500);
                break;
            default:
                setup(R.string.label_criteria_age, getString(R.string.years), 18, 99);
        }
        findViewById(R.id.validateButton).setOnClickListener(v -> save());
    }

    private boolean isDistance() {
        return "editLookingForDistance".equals(criteria);
    }

    /** Values sent from outside the bar are brought into it; a missing one is the bar's end. */
    private void setup(int title, String unit, int start, int end) {
        this.unit = unit;
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        toolbarTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.rangeLabel)).setText(title);

        // Clamps the incoming pins into the bar, and keeps the max no lower than the min. For age,
        // 18 to 99: a min of 16 becomes 18, a max of 120 becomes 99, and a min of 30 with a max of
        // 25 gives 30 to 30. A missing min or max takes the bar's start or end.
        int min = Math.min(Math.max(getIntent().getIntExtra("min", start), start), end);
        int max = Math.min(Math.max(getIntent().getIntExtra("max", end), min), end);
        rangeBar.setTickStart(start);
        rangeBar.setTickEnd(end);
        rangeBar.setConnectingLineColor(ContextCompat.getColor(this, R.color.waiterLightBlue));
        // Turning range mode off leaves a single pin for distance, which setSeekPinByValue then
        // places at the clamped max.
        rangeBar.setRangeBarEnabled(!isDistance());
        // The listener is set before the pins move, so later drags refresh the label. The
        // showValue call after it fills the label the first time either way.
        rangeBar.setOnRangeBarChangeListener((bar, left, right, leftValue, rightValue) -> showValue());
        if (isDistance()) {
            rangeBar.setSeekPinByValue(max);
        } else {
            rangeBar.setRangePinsByValue(min, max);
        }
        showValue();
    }

    /**
     * Distance shows only the right pin, as "50 " plus the unit; ranges show both pins, for
     * example "25 - 40 kg".
     */
    private void showValue() {
        ((TextView) findViewById(R.id.rangeValue)).setText(isDistance()
                ? rangeBar.getRightPinValue() + " " + unit
                : rangeBar.getLeftPinValue() + " - " + rangeBar.getRightPinValue() + " " + unit);
    }

    private void save() {
        JsonObject body = new JsonObject();
        // The bar gives pin values as strings, so they are parsed to ints for the JSON body.
        int left = Integer.parseInt(rangeBar.getLeftPinValue());
        int right = Integer.parseInt(rangeBar.getRightPinValue());
        switch (criteria) {
            case "editLookingForWeight":
                body.addProperty("minWeight", left);
                body.addProperty("maxWeight", right);
                break;
            case "editLookingForHeight":
                body.addProperty("minHeight", left);
                body.addProperty("maxHeight", right);
                break;
            case "editLookingForDistance":
                // Distance saves only the single pin, as searchRadius; the left pin is not sent.
                body.addProperty("searchRadius", right);
                break;
            default:
                body.addProperty("minAge", left);
                body.addProperty("maxAge", right);
        }
        MyApplication application = (MyApplication) getApplication();
        WaiterApi.getInstance().getClient().updateSearchCriteria(application.getCurrentUserId(), body, application.getAccessToken())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // An HTTP error is reported, but the screen still closes. Only a network
                        // failure keeps it open, so validate can be tried again.
                        if (!response.isSuccessful()) {
                            Toast.makeText(MyCriteriaEditRangeBar.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        Toast.makeText(MyCriteriaEditRangeBar.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves without sending anything, so the server keeps the earlier values.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
