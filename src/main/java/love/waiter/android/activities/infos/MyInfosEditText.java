/*
 * Edits one free-text profile field, either a first name or a perfume name, and sends it to the
 * server. onCreate reads the criteria and value extras and shapes the screen. For parfum it adds a
 * 20-character limit, a character filter, a live length counter and a watcher that collapses
 * repeated spaces. save checks first names locally and reports failures through alert. It then
 * builds a JSON body whose shape depends on the field and enqueues updateUserDetails. The activity
 * finishes when that call completes or fails, or at once when the perfume text is unchanged.
 */
package love.waiter.android.activities.infos;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyInfosEditText extends AppCompatActivity {

    // Logging
    private static final String TAG = MyInfosEditText.class.getSimpleName();

    // Retrieved criteria
    private String criteria, initiaValue;
    /**
     * Chosen per criteria in onCreate and passed to setupToolbar after the field is configured.
     */
    private String title;

    // Global
    WaiterService client = WaiterApi.getInstance().getClient();

    // Edit text
    TextWatcher textWatcher = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_infos_edit_text);

        // Retrieve previous data
        Intent intent = getIntent();
        criteria = intent.getStringExtra("criteria");
        initiaValue = intent.getStringExtra("value");

        /*
        CONFIGURATION
        */
        EditText editText = findViewById(R.id.editText);

        // Validate button
        findViewById(R.id.validateButton).setOnClickListener(v -> {
            save();
        });

        // Set text field and title depending of criteria
        if(criteria.equals("firstname")) {

            title = getResources().getString(R.string.editTitleFirstName);
            editText.setHint(getString(R.string.firstname));

        } else if(criteria.equals("parfum")) {

            findViewById(R.id.editTextLength).setVisibility(View.VISIBLE);
            title = getResources().getString(R.string.editParfum);

            editText.setHint(getString(R.string.perfum_name));
            editText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            // Filters run on each edit in this order: LengthFilter caps the text at 20 characters,
            // then EmojiExcludeFilter drops any inserted chunk containing a character outside its
            // whitelist.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20), new EmojiExcludeFilter()});
            findViewById(R.id.textLabelParfumLine1).setVisibility(View.VISIBLE);
            findViewById(R.id.textLabelParfumLine2).setVisibility(View.VISIBLE);

            // These params replace the layout's own for the perfume screen: full width, 20dp side
            // margins and a 51dp top margin, each converted to pixels for this device.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(ActivitiesHelper.dpToPx(20, this));
            params.setMarginEnd(ActivitiesHelper.dpToPx(20, this));
            params.topMargin = ActivitiesHelper.dpToPx( 51, this);
            editText.setLayoutParams(params);
            // Focus plus restartInput asks the input method to attach to the editor again after
            // its filters and layout have changed.
            editText.requestFocus();
            InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.restartInput(editText);

            TextView textLength = this.findViewById(R.id.editTextLength);

            textWatcher = new TextWatcher() {
                String s = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    Log.d(TAG,"Length1= "+editText.getText().toString().length());
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The counter is recomputed from the editor's current length on every change,
                    // including the initial setText of initiaValue, because the watcher is added
                    // before that call.
                    textLength.setText(MyInfosEditText.this.getString(R.string.textLengthParfum, editText.getText().toString().length()));
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Collapse repeated spaces
                    String trimmedString = editable.toString().replaceAll(" +", " ");

                    // Text is only rewritten when collapsing changed something; setText fires this
                    // watcher again, and the comparison ends that loop. For example, "a  b"
                    // becomes "a b" and the second pass sees no change.
                    if (!editable.toString().equals(trimmedString)) {
                        editText.setText(trimmedString);
                        // setText resets the selection, so the cursor is put back at the end of
                        // the text.
                        editText.setSelection(trimmedString.length());
                    }
                }
            };
            editText.addTextChangedListener(textWatcher);

            // Validate button

            findViewById(R.id.validateButton).setOnClickListener(v -> {
                save();
            });

        }

        // Set edited text
        editText.setText(initiaValue);

        // Setup toolbar
        setupToolbar(title);

    }


    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView toolbartTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbartTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/quenda_medium.otf"));
        toolbartTitle.setText(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


    }

    private void save() {

        // Update JSON builder
        JsonObject dto = new JsonObject();
        final EditText editText = findViewById(R.id.editText);

        // Set text field and title depending of criteria
        if (criteria.equals("firstname")) {
            // dto is filled before validation but is only sent when all checks pass.
            Boolean isExpressionMatched = true;
            dto.addProperty(criteria, editText.getText().toString());
            // Checks run in order and only the first failure is shown: fewer than 2 characters,
            // more than 20, then the pattern. The pattern allows a run of letters (\p{L} or the
            // escaped character), optionally followed by exactly one hyphen, space or
            // escaped-character separator and a second run. So "Anne-Marie" passes, while "Jean
            // Paul Marie" fails because it has two separators.
            if (editText.getText().toString().length() < 2){
                alert(this, getString(R.string.first_name_minimum));
                isExpressionMatched = false;
            } else if (editText.getText().toString().length() > 20) {
                alert(this, getString(R.string.first_name_maximum));
                isExpressionMatched = false;
            } else if (!editText.getText().toString().matches("^[\\p{L}\u00ee]+((\u00ee|-| )[\\p{L}\u00ee]+)?$")) {
                isExpressionMatched = false;
                alert(this, getString(R.string.first_name_only_letters));
            }
            if (isExpressionMatched) {

                    // Sends {"firstname": text}; the screen stays open when validation fails, so
                    // the user can correct the name.
                    client.updateUserDetails(((MyApplication) getApplication()).getCurrentUserId(), dto, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (!response.isSuccessful()) {
                                Toast.makeText(MyInfosEditText.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                            }
                            Log.d(TAG, "Update OK");
                            finish();
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            t.printStackTrace();
                            Log.e(TAG, "Update ERROR");
                            Toast.makeText(MyInfosEditText.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

            }

        } else if (criteria.equals("parfum")) {

            // An unchanged perfume closes without a request; when no initial value was passed, the
            // request is always made.
            if (initiaValue != null && editText.getText().toString().equals(initiaValue)) {
                finish();
            } else {

                // Non-empty text is nested as {"parfum": {"value": text}}; empty text adds a null
                // under the key instead.
                if (!editText.getText().toString().equals("")) {
                    JsonObject dtoV = new JsonObject();
                    // Repeated spaces are collapsed here as well, applying the same rule as the
                    // watcher to the text that is sent.
                    dtoV.addProperty("value", editText.getText().toString().replaceAll(" +", " "));
                    Log.d(TAG,"editText.getText().toString()="+editText.getText().toString().replaceAll(" +", " "));
                    dto.add(criteria, dtoV);
                } else {
                    dto.add(criteria, null);
                }
                client.updateUserDetails(((MyApplication) getApplication()).getCurrentUserId(), dto, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(MyInfosEditText.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        }
                        Log.d(TAG, "Update OK");
                        finish();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                        Log.e(TAG, "Update ERROR");
                        Toast.makeText(MyInfosEditText.this, R.string.toast_unexpected_error, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

            }



        }

    }
    /**
     * Shows message in a custom dialog whose window background is made transparent so only the
     * layout's own drawing shows; OK dismisses it. show does not block, so save returns right
     * after calling this.
     */
    private void alert(Context context, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.alert_dialog_custom);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) dialog.findViewById(R.id.text)).setText(message);
        ((Button) dialog.findViewById(R.id.dialogButtonOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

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

    /**
     * Accepts or rejects each inserted chunk as a whole. It keeps chunks made only of Latin
     * letters, the À to ü range, digits, space, apostrophe, &, ° and hyphen. Anything else, for
     * example an emoji or a pasted string containing one, is replaced by an empty string, so
     * nothing is inserted.
     */
    private class EmojiExcludeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.equals("")) { // for backspace
                return source;
            }
            // A single disallowed character rejects the whole chunk; for example, pasting "Rose ✿"
            // inserts nothing rather than "Rose ".
            if (source.toString().matches("[A-Za-zÀ-ü0-9 '&°\\-]+")) {
                return source;
            }
            return "";
        }
    }

}
