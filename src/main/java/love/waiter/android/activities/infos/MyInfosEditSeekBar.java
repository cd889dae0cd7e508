/*
 * Lets the user pick a single height or weight value on a RangeBar and sends it to the server.
 * onCreate reads the criteria and val extras. setSeekBarValues then sets the bar's bounds, unit
 * label and change listener for that criteria, and setupToolbar titles the screen. The validate
 * button runs save, which reads the bar's right pin value and builds a one-field JSON object keyed
 * by the criteria. It then enqueues updateUserDetails, and the activity finishes once the call
 * returns or fails.
 */
package love.waiter.android.activities.infos;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.appyvet.rangebar.RangeBar;
import com.google.gson.JsonObject;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyInfosEditSeekBar extends AppCompatActivity {

    private static final String TAG = MyInfosEditSeekBar.class.getSimpleName() ;

    /**
     * Set from the intent extra; it picks the bar setup in onCreate and is also used as the JSON
     * property key in save.
     */
    private String criteria;
    /**
     * Initial value passed by the caller; 0, which is also the default when the extra is absent,
     * makes setSeekBarValues start the pin at the minimum.
     */
    private int selectedValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, android.R.color.transparent);
        Drawable background = ContextCompat.getDrawable(this, R.drawable.gradient);
        // set the background
        this.getWindow().setBackgroundDrawable(background);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_infos_edit);

        // Retrieve previous data
        Intent intent = getIntent();
        criteria = intent.getStringExtra("criteria");
        selectedValue = intent.getIntExtra("val",0);

        // Setup toolbar and seekbar
        String title="";
        // Only height (130 to 220 cm) and weight (45 to 150 kg) configure the bar; any other
        // criteria leaves the title empty and the bar as the layout defines it.
        if (criteria.equals("height")){
            setSeekBarValues(130, 220, selectedValue, "cm", getResources().getString(R.string.heightQuestion));
            title = getResources().getString(R.string.editTitleHeight);

        } else if (criteria.equals("weight")) {
            setSeekBarValues(45, 150, selectedValue, "kg", getResources().getString(R.string.weightQuestion));
            title = getResources().getString(R.string.editTitleWeight);

        }
        setupToolbar(title);
        findViewById(R.id.validateButton).setOnClickListener(v -> {
            save();
        });

    }

    private void setSeekBarValues(int min, int max, int initalVal, String unit, String  title) {

        // Zero is treated as no stored value, so the pin starts at min; for example, weight with
        // val 0 shows "45 kg".
        if (initalVal==0) {
            initalVal=min;
        }
        LinearLayout linearLayout = findViewById(R.id.rootLinearLayout);
        ((TextView)findViewById(R.id.rangeLabel)).setText(title);
        final TextView rangeValue =((TextView)findViewById(R.id.rangeValue));
        ((TextView)findViewById(R.id.rangeValue)).setText(initalVal+" "+unit);
        RangeBar rangeBar = findViewById(R.id.rangebar);
        rangeBar.setTickEnd(max);
        rangeBar.setTickStart(min);
        // With range mode off the bar has a single seek pin, reported as the right pin, which both
        // the listener and save read.
        rangeBar.setRangeBarEnabled(false);
        rangeBar.setSeekPinByValue(initalVal);
        rangeBar.setConnectingLineColor(ContextCompat.getColor(this, R.color.waiterLightBlue));
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Only the right pin value is shown because, with range mode off, it holds the
                // selected value.
                rangeValue.setText(rightPinValue + " " + unit);
            }
        });

    }


    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView toolbartTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbartTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        toolbartTitle.setText(title);
        setSupportActionBar(toolbar);
        // The built-in title is blanked so only the custom-font toolbar_title text is visible.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {

        // Get service client instance
        final WaiterService client = WaiterApi.getInstance().getClient();

        JsonObject dto = new JsonObject();
        RangeBar rangeBar = findViewById(R.id.rangebar);
        // The pin value string is parsed to an int so the server receives a JSON number, for
        // example {"height": 175}.
        dto.addProperty(criteria, Integer.parseInt(rangeBar.getRightPinValue()));

        Call<Void> call=null;
        // Both branches make the same call; the criteria-specific part is already the key inside
        // dto.
        switch(criteria){
            case "height":
                call = client.updateUserDetails(((MyApplication) getApplication()).getCurrentUserId(), dto, ((MyApplication) getApplication()).getAccessToken());

                break;
            case "weight":
                call = client.updateUserDetails(((MyApplication) getApplication()).getCurrentUserId(), dto, ((MyApplication) getApplication()).getAccessToken());
                break;
        }

        // Send update
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-successful response shows an error toast, but the screen still closes, the
                // same as after a network failure.
                if (!response.isSuccessful()) {
                    Toast.makeText(MyInfosEditSeekBar.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                }
                Log.d(TAG, "Update OK");
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
                Log.e(TAG, "Update ERROR");
                Toast.makeText(MyInfosEditSeekBar.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }



}
