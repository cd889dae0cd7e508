/*
 * Edits a date field of the user's profile with a DatePicker limited to ages 18 to 120. onCreate
 * reads the field key from "criteria" and the starting date, in epoch milliseconds, from "date".
 * The picked day becomes a "year-month-day 12:00:00" string. With the "inscription" extra set,
 * that string goes back to the caller as the "date" result (returnDate); otherwise saveDate sends
 * it to the server under the criteria key. The validate button, Up and Back all follow this same
 * split.
 */
package love.waiter.android.activities.infos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Date;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.DrawableUtils;
import love.waiter.android.services.WaiterService;

import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyInfosEditDate extends AppCompatActivity {

    WaiterService client = WaiterApi.getInstance().getClient();

    /**
     * Must be present in the intent: onCreate calls equals on it, so a missing extra fails at
     * once.
     */
    private String criteria;
    /**
     * Stays null unless criteria is "dob", which leaves the toolbar title empty.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActivitiesHelper.setStatusBarColor(MyInfosEditDate.this, R.color.waiter_black);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_infos_edit_date);

        // Receive info from the calling activity
        Intent intent = getIntent();
        // "criteria" is the key of the field to update
        criteria = intent.getStringExtra("criteria");

        Date date = new Date();
        // A missing "date" extra defaults to 0 milliseconds, the 1970 epoch.
        date.setTime(intent.getLongExtra("date", 0));

        if (criteria.equals("dob"))
            title = getResources().getString(R.string.editTitleDOB);

        // Set the toolbar
        setupToolbar(title);


        DatePicker dateOfBirthDatePicker = findViewById(R.id.datePicker);
        LocalDate today = new LocalDate();
        // The latest day allowed is today minus 18 years and the earliest is today minus 120
        // years, so anyone the picker accepts is between 18 and 120 years old.
        dateOfBirthDatePicker.setMaxDate(today.minusYears(18).toDate().getTime());
        dateOfBirthDatePicker.setMinDate(today.minusYears(120).toDate().getTime());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months are 0-based, which is what updateDate expects, so the month passes
        // straight through.
        dateOfBirthDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        DrawableUtils.colorizeDatePicker(dateOfBirthDatePicker,getResources().getColor(R.color.waiter_black));

        findViewById(R.id.validateButton).setOnClickListener(v -> {
            // The inscription flag is read again on each click instead of being kept in a field.
            boolean isInscription = MyInfosEditDate.this.getIntent().getBooleanExtra("inscription", false);
            if (isInscription)
                returnDate();
            else
                saveDate();
        });

    }

    private void setupToolbar(String myChosenActivityTitle) {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView titlebar = toolbar.findViewById(R.id.toolbar_title);
        // Set the Typeface
        Typeface font = Typeface.createFromAsset(getAssets(),"fonts/quenda_medium.otf");
        titlebar.setTypeface(font);
        titlebar.setText(myChosenActivityTitle );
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
     * Used during inscription: the date goes back to the calling activity instead of being saved
     * here.
     */
    private void returnDate() {
        DatePicker dateOfBirthDatePicker = findViewById(R.id.datePicker);
        int day = dateOfBirthDatePicker.getDayOfMonth();

        // DatePicker months are 0-based, hence the +1. Parts are not zero-padded: 5 March 1990
        // becomes "1990-3-5 12:00:00".
        int month = dateOfBirthDatePicker.getMonth()+1;
        int year = dateOfBirthDatePicker.getYear();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("date", year + "-" + month + "-" + day + " 12:00:00");
        // The result must be set before finish for the caller to receive it.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void saveDate() {
        JsonObject jsonObj = new JsonObject();
        DatePicker dateOfBirthDatePicker = findViewById(R.id.datePicker);
        int day = dateOfBirthDatePicker.getDayOfMonth();

        int month = dateOfBirthDatePicker.getMonth()+1;
        int year = dateOfBirthDatePicker.getYear();

        // The date string is stored under the criteria key, for example "dob".
        jsonObj.addProperty(criteria, year + "-" + month + "-" + day + " 12:00:00");
        client.updateUserDetails(((MyApplication) this.getApplication()).getCurrentUserId(),
                jsonObj, ((MyApplication) this.getApplication()).getAccessToken()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A refused update closes the screen with the same toast as a failed one.
                if (!response.isSuccessful()) {
                    Toast.makeText(MyInfosEditDate.this,
                            MyInfosEditDate.this.getResources().getString(R.string.toast_unexpected_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d("MyInfosEditText", "Update OK");
                MyInfosEditDate.this.finish();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                t.printStackTrace();
                Log.e("MyInfosEditText", "Update ERROR");
                Toast.makeText(MyInfosEditDate.this,
                        MyInfosEditDate.this.getResources().getString(R.string.toast_unexpected_error),
                        Toast.LENGTH_SHORT).show();
                MyInfosEditDate.this.finish();
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // In inscription mode, Up returns the currently picked date as a RESULT_OK result
            // instead of closing without one.
            if (getIntent().getBooleanExtra("inscription", false)) {
                returnDate();
            } else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In inscription mode, Back also returns the currently picked date, so the caller receives
        // a date even when the user never pressed validate.
        if (getIntent().getBooleanExtra("inscription", false)) {
            returnDate();
            super.onBackPressed();
        } else
            finish();
    }

}
