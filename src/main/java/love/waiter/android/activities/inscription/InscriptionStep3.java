/*
 * Third signup screen: it collects a first name and a birth date and saves them, with the gender
 * and lookingFor extras of the launching intent, through the user-details update. On start it
 * fetches the current user with identities included, to prefill the name and, when the first
 * identity's profile has one, the birthday. The age field cannot be typed into. Focusing or
 * tapping it opens MyInfosEditDate, and onActivityResult stores the returned date in dob and
 * calendar. The next button reads that shared state, checks the name and date, then posts and
 * moves on to step 4.
 */
package love.waiter.android.activities.inscription;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.infos.MyInfosEditDate;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.DateUtils;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InscriptionStep3 extends AppCompatActivity {


    private static final String TAG = "InscriptionStep3";

    /**
     * Shows the age in years, not the date. It is assigned late in onCreate, but the fetch
     * callback that writes it cannot run until onCreate has returned on the main thread.
     */
    private TextView selectedDate;

    /**
     * Null until a date comes from the prefill or the picker; the next button refuses to go on
     * while it is null, and the prefill only fills it while it is still null.
     */
    private Date dob = null;

    /**
     * Set in both places together with dob, so it is non-null whenever dob is, which the next
     * button relies on when reading day, month and year.
     */
    private Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inscription_step_3);

        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        // Carries the gender and lookingFor chosen earlier; they are only read when the update is
        // sent.
        Intent fromStep1 = getIntent();

        TextView nextButton = this.findViewById(R.id.nextButton);

        nextButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/euphemia.ttf"));

        TextView toEndLabel = this.findViewById(R.id.toEndLabel);

        toEndLabel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/DroidSans_Bold.ttf"));

        WaiterService service = WaiterApi.getInstance().getClient();

        // Serialized as {"include":["identities"]} so the details come back with the identity
        // profiles the birthday prefill reads.
        JsonObject include = new JsonObject();
        JsonArray includeArray = new JsonArray();
        includeArray.add("identities");
        include.add("include", includeArray);

        service.userDetails(((MyApplication) getApplication()).getCurrentUserId(), include.toString(), ((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User user = response.body();
                // What the user already typed or picked is kept.
                TextView editFirstname = InscriptionStep3.this.findViewById(R.id.editText);
                if (response.body() != null && response.body().get_details() != null && editFirstname.getText().length() == 0) {
                    editFirstname.setText(response.body().get_details().getFirstname());
                }

                // The birthday is taken only from the first identity, and only if each link in the
                // chain is present.
                if (user != null && dob == null
                        && user.getIdentities() != null
                        && user.getIdentities().size() > 0
                        && user.getIdentities().get(0).getProfile() != null
                        && user.getIdentities().get(0).getProfile().get_json() != null
                        && user.getIdentities().get(0).getProfile().get_json().getBirthday() != null) {
                    String birthday = user.getIdentities().get(0).getProfile().get_json().getBirthday();

                    // Example: "03/15/1990" parses to 15 March 1990. On a ParseException dob stays
                    // null and the user has to pick a date.
                    DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                    try {
                        InscriptionStep3.this.dob = formatter.parse(birthday);
                        selectedDate.setText(DateUtils.getYears(dob) + " " + getString(R.string.years));
                        calendar = Calendar.getInstance();
                        calendar.setTime(dob);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                // A failed fetch only logs; the fields stay as they are for manual entry.
                t.printStackTrace();
                Log.e("MyInfosEditText", "Update ERROR");
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                EditText editFirstname = InscriptionStep3.this.findViewById(R.id.editText);
                // Checks run in this order and stop at the first failure, each with its own
                // dialog: fewer than 2 characters, more than 20, the character pattern, then a
                // missing date. Lengths count UTF-16 chars, so "A" fails the first check.
                if (editFirstname.getText().toString().length() < 2) {
                    alert(v.getContext(), getString(R.string.firstname_atleast_2chars));
                } else if (editFirstname.getText().toString().length() > 20) {
                    alert(v.getContext(), getString(R.string.firstname_max_chars));
                } else if (!editFirstname.getText().toString().matches("^[\\p{L}]+((î|-| )[\\p{L}]+)?$")) {
                    alert(v.getContext(), getString(R.string.firstname_authorized_chars));
                } else if (dob == null) {
                    alert(v.getContext(), getString(R.string.fill_birthdate));
                } else {
                    // Keeps a second tap from sending another update while this one is in flight;
                    // both error paths turn it back on.
                    nextButton.setEnabled(false);
                    WaiterService service = WaiterApi.getInstance().getClient();
                    JsonObject json = new JsonObject();
                    json.addProperty("gender", fromStep1.getStringExtra("gender"));
                    json.addProperty("lookingFor", fromStep1.getStringExtra("lookingFor"));
                    json.addProperty("firstname", editFirstname.getText().toString());
                    // Calendar.MONTH is zero-based, hence the +1. Parts are not zero-padded: 5
                    // March 1990 gives "1990-3-5 12:00:00", always at noon.
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int year = calendar.get(Calendar.YEAR);
                    String birthdate = year + "-" + month + "-" + day + " 12:00:00";
                    json.addProperty("dob", birthdate);
                    // A saved update moves on to step 4; a refused or failed one keeps this step,
                    // with the button on again. The clear-task flags drop the earlier signup
                    // screens from the back stack.
                    service.updateUserDetails(((MyApplication) getApplication()).getCurrentUserId(), json, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (!response.isSuccessful()) {
                                nextButton.setEnabled(true);
                                Toast.makeText(InscriptionStep3.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent step4 = new Intent(InscriptionStep3.this, InscriptionStep4.class);
                            step4.putExtra("inscription", true);
                            step4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(step4);
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            t.printStackTrace();
                            Log.e("MyInfosEditText", "Update ERROR");
                            nextButton.setEnabled(true);
                            Toast.makeText(InscriptionStep3.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });


        // setKeyListener(null) blocks keyboard input, so the value can only come from the picker
        // screen.
        selectedDate = this.findViewById(R.id.editAge);
        selectedDate.setKeyListener(null);
        // Both listeners open the same picker. A tap that gives the field focus fires the focus
        // listener, and later taps on the already focused field fire the click listener.
        selectedDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent intent = new Intent(InscriptionStep3.this, MyInfosEditDate.class);
                    intent.putExtra("inscription", true);
                    // With no date yet, the picker starts 18 years before now; dates travel as
                    // epoch milliseconds in the "date" extra.
                    if (dob == null) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.YEAR, -18);
                        intent.putExtra("date", cal.getTime().getTime());
                    } else {
                        intent.putExtra("date", dob.getTime());
                    }
                    intent.putExtra("criteria", "dob");

                    // Any result carrying a "date" string extra is handled in onActivityResult;
                    // the request and result codes only get logged.
                    startActivityForResult(intent, 1);
                }
            }
        });

        selectedDate.setOnClickListener(v -> {
            Intent intent = new Intent(this, MyInfosEditDate.class);
            intent.putExtra("inscription", true);
            if (dob == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -18);
                intent.putExtra("date", cal.getTime().getTime());
            } else {
                intent.putExtra("date", dob.getTime());
            }
            intent.putExtra("criteria", "dob");

            startActivityForResult(intent, 1);

        });

    }

    /**
     * Shows a message in the custom dialog layout. The window background is made transparent so
     * only the layout's own drawing shows, and OK dismisses it.
     */
    private void alert(Context context, String text) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_custom);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.text)).setText(text);
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "requestCode=" + requestCode);
        Log.d(TAG, "data=" + data);
        Log.d(TAG, "resultCode=" + resultCode);

        // Expects "yyyy-MM-dd HH:mm:ss", e.g. "1990-03-15 00:00:00". On a parse error the previous
        // dob and calendar are kept.
        if (data != null && data.getStringExtra("date") != null) {
            String dateString = data.getStringExtra("date");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                dob = formatter.parse(dateString);
                System.out.println(dob);

                calendar = Calendar.getInstance();
                calendar.setTime(dob);

                selectedDate.setText(DateUtils.getYears(dob) + " " + getString(R.string.years));
                // Dropping focus lets the next tap fire the focus listener again and reopen the
                // picker.
                selectedDate.clearFocus();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
