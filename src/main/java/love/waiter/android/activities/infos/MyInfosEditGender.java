/*
 * Edits the user's "looking for" setting with two radio buttons and sends "F" or "M" under the key
 * given in the "criteria" extra. onCreate checks the button that matches the "value" extra, sets
 * the other label in the regular font in pink, and gives both buttons a heart drawable that
 * appears only when checked. The group listener redoes that styling on each change: the checked
 * label becomes black and bold, the other pink and regular. save posts the choice and closes the
 * screen; both the validate button and Back call it, so leaving with Back also saves.
 */
package love.waiter.android.activities.infos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyInfosEditGender extends AppCompatActivity {

    WaiterService client = WaiterApi.getInstance().getClient();

    /**
     * Must be present in the intent, since onCreate calls equals on it.
     */
    private String criteria;
    /**
     * Stays null unless criteria is "lookingFor", which leaves the toolbar title empty.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ActivitiesHelper.setStatusBarColor(MyInfosEditGender.this, R.color.waiter_black);

        super.onCreate(savedInstanceState);

        // The layout is expected to contain the two radio buttons, the radio group, the toolbar
        // and the validate button found below.
        setContentView(R.layout.my_infos_edit_lookingfor);

        // Set the Typeface
        TextView label = findViewById(R.id.lookingForWoman);
        // Both labels start bold; the branch below switches the unchecked one to the regular font.
        Typeface font = Typeface.createFromAsset(getAssets(),
                "fonts/DroidSans_Bold.ttf");
        label.setTypeface(font);
        label = findViewById(R.id.lookingForMale);
        font = Typeface.createFromAsset(getAssets(),
                "fonts/DroidSans_Bold.ttf");
        label.setTypeface(font);


        /** Receive info about the field we're editing from the calling activity */
        Intent intent = getIntent();
        // "criteria" is the key of the field to update
        criteria = intent.getStringExtra("criteria");
        // Must be present in the intent: equals is called on it below. Any value other than "F",
        // such as "M" or "", checks the male button.
        String value = intent.getStringExtra("value");


        if (criteria.equals("lookingFor"))
            title = getResources().getString(R.string.editTitleLookingFor);


        // Set the toolbar
        setupToolbar(title);


        RadioButton lookingForWoman = findViewById(R.id.lookingForWoman);
        RadioButton lookingForMale = findViewById(R.id.lookingForMale);
        // Only the unchecked label is recoloured pink and set regular here; the checked label
        // keeps its layout colour until the listener first runs.
        if (value.equals("F")) {
            lookingForWoman.setChecked(true);
            TextView lookingForMaleTextView = MyInfosEditGender.this.findViewById(R.id.lookingForMale);
            lookingForMaleTextView.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_3));
            label = findViewById(R.id.lookingForMale);
            font = Typeface.createFromAsset(getAssets(),
                    "fonts/DroidSans.ttf");
            label.setTypeface(font);

        }
        else {
            lookingForMale.setChecked(true);
            TextView lookingForWomanTextView = MyInfosEditGender.this.findViewById(R.id.lookingForWoman);
            lookingForWomanTextView.setTextColor(ContextCompat.getColor(this, R.color.waiter_pink_3));
            label = findViewById(R.id.lookingForWoman);
            font = Typeface.createFromAsset(getAssets(),
                    "fonts/DroidSans.ttf");
            label.setTypeface(font);
        }

        // Set the Heart on the checked radio button
        Bitmap bm = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.inscription_heart)).getBitmap(),
                ActivitiesHelper.dpToPx(20,this), ActivitiesHelper.dpToPx(19,this), true);

        // The heart is scaled to 20 by 19 dp converted to pixels and shown only in the checked
        // state. The unchecked state uses a transparent 20x19 drawable.
        BitmapDrawable drawableUnchecked = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(bm));
        StateListDrawable stateListMale = new StateListDrawable();
        stateListMale.addState(new int[]{android.R.attr.state_checked},
                drawableUnchecked);
        // A negative state id in a StateListDrawable matches when that state is absent, so this
        // entry covers the unchecked button.
        stateListMale.addState(new int[]{-android.R.attr.state_checked},
                getResources().getDrawable(R.drawable.transparent_20x19));

        lookingForMale.setButtonDrawable(stateListMale);

        // The bitmap and drawables are built again so that each button gets its own
        // StateListDrawable.
        bm = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.inscription_heart)).getBitmap(),
                ActivitiesHelper.dpToPx(20,this), ActivitiesHelper.dpToPx(19,this), true);
        drawableUnchecked = new BitmapDrawable(getResources(), ActivitiesHelper.compressBitmap(bm));

        StateListDrawable stateListWoman = new StateListDrawable();
        stateListWoman.addState(new int[]{android.R.attr.state_checked},
                drawableUnchecked);
        stateListWoman.addState(new int[]{-android.R.attr.state_checked},
                getResources().getDrawable(R.drawable.transparent_20x19));

        lookingForWoman.setButtonDrawable(stateListWoman);

        RadioGroup lookingForRadioGroup = findViewById(R.id.radioGroupLookingFor);
        // The listener styles both labels at once, so the checked and unchecked looks always
        // change together.
        lookingForRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Called when the checked radio button changes
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Highlight the checked radio button of the group
                if (group.getCheckedRadioButtonId() == R.id.lookingForMale) {

                    TextView lookingForMaleTextView = MyInfosEditGender.this.findViewById(R.id.lookingForMale);
                    lookingForMaleTextView.setTextColor(ContextCompat.getColor(MyInfosEditGender.this, R.color.waiter_black));
                    TextView lookingForWomanTextView = MyInfosEditGender.this.findViewById(R.id.lookingForWoman);
                    lookingForWomanTextView.setTextColor(ContextCompat.getColor(MyInfosEditGender.this, R.color.waiter_pink_3));

                    lookingForMaleTextView = MyInfosEditGender.this.findViewById(R.id.lookingForMale);
                    lookingForMaleTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                            "fonts/DroidSans_Bold.ttf"));
                    lookingForWomanTextView = MyInfosEditGender.this.findViewById(R.id.lookingForWoman);
                    lookingForWomanTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                            "fonts/DroidSans.ttf"));

                }
                else {

                    TextView lookingForMaleTextView = MyInfosEditGender.this.findViewById(R.id.lookingForMale);
                    lookingForMaleTextView.setTextColor(ContextCompat.getColor(MyInfosEditGender.this, R.color.waiter_pink_3));
                    TextView lookingForWomanTextView = MyInfosEditGender.this.findViewById(R.id.lookingForWoman);
                    lookingForWomanTextView.setTextColor(ContextCompat.getColor(MyInfosEditGender.this, R.color.waiter_black));

                    lookingForMaleTextView = MyInfosEditGender.this.findViewById(R.id.lookingForMale);
                    lookingForMaleTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                            "fonts/DroidSans.ttf"));
                    lookingForWomanTextView = MyInfosEditGender.this.findViewById(R.id.lookingForWoman);
                    lookingForWomanTextView.setTypeface(Typeface.createFromAsset(getAssets(),
                            "fonts/DroidSans_Bold.ttf"));

                }
            }
        });

        // Validating saves at once; there is no separate confirm step.
        findViewById(R.id.validateButton).setOnClickListener(v -> {
            save();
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
     * Reads the buttons directly and sends "F" when woman is checked, "M" otherwise, so no other
     * value can be sent.
     */
    private void save() {
        JsonObject jsonObj = new JsonObject();

        // Get the selected radioButton
        RadioButton lookingForWoman, lookingForMale;
        lookingForWoman = findViewById(R.id.lookingForWoman);
        lookingForMale = findViewById(R.id.lookingForMale);
        String lookingForSetting = "";
        if (lookingForWoman.isChecked())
            lookingForSetting = "F";
        else
            lookingForSetting = "M";

        jsonObj.addProperty(criteria, lookingForSetting);
        client.updateUserDetails(((MyApplication) this.getApplication()).getCurrentUserId(),
                jsonObj, ((MyApplication) this.getApplication()).getAccessToken()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A refused update closes the screen with the same toast as a failed one.
                if (!response.isSuccessful()) {
                    Toast.makeText(MyInfosEditGender.this,
                            MyInfosEditGender.this.getResources().getString(R.string.toast_unexpected_error),
                            Toast.LENGTH_SHORT).show();
                }
                Log.d("MyInfosEditGender", "Update OK");
                // Calling the superclass's onBackPressed directly skips this class's override,
                // which would call save again; finish follows.
                MyInfosEditGender.super.onBackPressed();
                MyInfosEditGender.this.finish();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // On a network failure, the screen shows the error toast and closes without the
                // superclass back handling.
                t.printStackTrace();
                Log.e("MyInfosEditGender", "Update ERROR");
                Toast.makeText(MyInfosEditGender.this,
                        MyInfosEditGender.this.getResources().getString(R.string.toast_unexpected_error),
                        Toast.LENGTH_SHORT).show();
                MyInfosEditGender.this.finish();
            }
        });
    }

    /**
     * Back never closes the screen directly: it saves the current choice and leaves when the
     * request completes, whether it succeeds or fails.
     */
    @Override
    public void onBackPressed() {
        save();
    }



}
