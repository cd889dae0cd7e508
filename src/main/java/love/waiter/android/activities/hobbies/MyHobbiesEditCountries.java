/*
 * Lets the user edit up to five ordered countries on their profile. onResume clears the dynamic
 * rows and fetches the user's countries, and populate draws five slots that each open
 * MyHobbiesChooseCountry. The chooser's result code tells onActivityResult whether to add, replace
 * or remove an entry in listCountries; replacing or removing queues the old server id in
 * listCountriesToDelete. Saving, from the validate button, the up arrow or back, sends every
 * queued delete first, then an add with its position for each kept entry. The screen closes with
 * LoisirFragment.DID_CHANGE when the last add is answered, and edits stay in memory across resumes
 * until then.
 */
package love.waiter.android.activities.hobbies;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.dto.Country;
import love.waiter.android.dto.UserCountry;
import love.waiter.android.fragments.LoisirFragment;
import love.waiter.android.services.WaiterService;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyHobbiesEditCountries extends AppCompatActivity {
    /**
     * Shared by addCountry and the delete calls in onSave and onBackPressed.
     */
    WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Working list of the user's countries, where index i holds slot position i+1 once populate
     * has sorted it. Entry ids show where an entry came from: an empty string for a new choice,
     * "update" for a replacement, and whatever the server response held for loaded ones. The save
     * loops skip ids equal to "delete".
     */
    private List<UserCountry> listCountries = new ArrayList<UserCountry>();

    /**
     * Server ids of entries to remove on save, taken from the "currentCountryId" extra of replace
     * and remove results. While this list is non-empty, populate keeps the local list even when it
     * is empty.
     */
    private List<Integer> listCountriesToDelete = new ArrayList<Integer>();
    private static final String TAG = MyHobbiesEditCountries.class.getSimpleName();
    /**
     * Result codes read from resultCode in onActivityResult. ADD_COUNTRY is also the request code
     * for every launch, so the branch taken depends only on the code the chooser returns.
     */
    private static  final   int DELETE_COUNTRY = 0;
    private static  final   int ADD_COUNTRY = 1;

    private static final int UPDATE_COUNTRY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*Set status bar color*/
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_hobbies_edit_countries);
        setupToolbar();
        TextView myInfosLabel = findViewById(R.id.myInfosLabel);
        myInfosLabel.setText(getString(R.string.five_country));
        // The validate button runs the same save sequence as back.
        View v = findViewById(R.id.validateButton);

        v.setOnClickListener(view -> {
            onSave();

        });

    }
    @Override
    protected void onResume() {
        // clear must run before the reload because populate appends five new rows each time;
        // without it, rows would pile up on every resume.
        clear();
        // The user id and access token come from the application object and are sent with the
        // fetch.
        loadUserInfos(((MyApplication) getApplication()).getCurrentUserId(), ((MyApplication) getApplication()).getAccessToken());
        super.onResume();
    }
    private void clear() {
        LinearLayout ll = findViewById(R.id.rootLinearLayout);
        // Keeps the first three children and removes the rest. With 8 children, the first pass
        // removes 5, the count drops to 3 and the loop stops. With exactly 3 children, it removes
        // nothing.
        for (int i=2; i<ll.getChildCount(); i++) {
            ll.removeViews(3, ll.getChildCount()-3);
        }
    }
    /**
     * Branches on resultCode, not requestCode, and ignores results with no data. The "data" extra
     * is a JSON string whose "position" field is the 1-based slot. This runs before onResume, so
     * the reload that follows redraws from the edited list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Gson gson = new Gson();
        if (data != null) {
            if (resultCode == ADD_COUNTRY) {
                // Reconstruire le country selectionnée
                int countryId = data.getIntExtra("countryId", 0);
                JsonObject pos = new JsonParser().parse(data.getStringExtra("data")).getAsJsonObject();
                Country country = gson.fromJson(data.getStringExtra("country"), Country.class);
                // A size below the position means the slot is past the end, so the entry is
                // appended. For example, with 2 entries and position 3 it goes in at index 2,
                // while position 2 replaces index 1.
                if (listCountries != null && (listCountries.size() < pos.get("position").getAsInt())) {
                    //Check if element is not already added on country layout

                    listCountries.add(pos.get("position").getAsInt()-1,new UserCountry("", pos.get("position").getAsInt(), ((MyApplication) getApplication()).getCurrentUserId(),
                            countryId, country));
                }
                else
                    listCountries.set(pos.get("position").getAsInt()-1,new UserCountry("",pos.get("position").getAsInt(), ((MyApplication) getApplication()).getCurrentUserId(),
                            countryId, country));
            }

            else if (resultCode == UPDATE_COUNTRY) {
                // Reconstruire le country selectionnée
                int countryId = data.getIntExtra("countryId", 0);
                JsonObject pos = new JsonParser().parse(data.getStringExtra("data")).getAsJsonObject();
                Country country = gson.fromJson(data.getStringExtra("country"), Country.class);
                //Ajout de l'ancien country à supprimer
                listCountriesToDelete.add(data.getIntExtra("currentCountryId",0));
                // Same placement rule as an add. The id "update" marks the replacement, and the
                // old id was queued above so onSave deletes it before adding this one.
                if (listCountries != null && (listCountries.size() < pos.get("position").getAsInt())) {
                    listCountries.add(pos.get("position").getAsInt()-1,new UserCountry("update", pos.get("position").getAsInt(), ((MyApplication) getApplication()).getCurrentUserId(),
                            countryId, country));
                }
                else
                    listCountries.set(pos.get("position").getAsInt()-1,new UserCountry("update", pos.get("position").getAsInt(), ((MyApplication) getApplication()).getCurrentUserId(),
                            countryId, country));

            }

            else if (resultCode == DELETE_COUNTRY) {
                JsonObject pos = new JsonParser().parse(data.getStringExtra("data")).getAsJsonObject();
                //Ajout de l'ancien country à supprimer
                listCountriesToDelete.add(data.getIntExtra("currentCountryId",0));
                // Removes the slot's entry by its 0-based index. For example, from positions 1, 2,
                // 3, removing position 2 leaves two entries that the loop below renumbers 1 and 2.
                listCountries.remove(pos.get("position").getAsInt()-1);
                // The next ones move up a slot, so positions stay 1..n.
                for (int i = 0; i < listCountries.size(); i++) {
                    listCountries.get(i).setPosition(i + 1);
                }


            }
        }
    }
    /*Add a country for the user.
    addIndex is the index of this country among the countries to add and addCount their count:
    once the last one is added, the activity closes.
    */

    private void addCountry(int countryId, JsonObject pos, int addIndex, int addCount){

            // Sends the user id, the country id and a {"position": n} body with the access token.
            client.addUserCountry(((MyApplication) getApplication()).getCurrentUserId(), countryId, pos, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // A refused add keeps the screen open, as a failed one does.
                    if (!response.isSuccessful()) {
                        Toast.makeText(MyHobbiesEditCountries.this.getApplicationContext(),
                                MyHobbiesEditCountries.this.getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    Log.d("MyHobbiesChooseCountry", "Ajout du nouveau country OK ");
                    // Closing depends on the reply to the highest index only. For example, with
                    // three adds (indexes 0, 1, 2 and addCount 3), the reply to index 2 closes the
                    // screen even if the others are still pending.
                    if (addIndex == addCount - 1) {
                        //Last country added. So let's go back to the main activity
                        setResult(LoisirFragment.DID_CHANGE, new Intent());
                        MyHobbiesEditCountries.this.finish();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // A failed call keeps the screen open and shows a toast, so the user can try
                    // saving again.
                    t.printStackTrace();
                    Log.e("MyHobbiesChooseCountry", "Erreur à l'ajout du nouveau country");
                    Toast.makeText(MyHobbiesEditCountries.this.getApplicationContext(),
                            MyHobbiesEditCountries.this.getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT)
                            .show();
                }
            });
        }



    /** With nothing to add, no add answers to close the screen, so it closes here. */
    private void finishIfNothingToAdd(int added) {
        // The save paths pass the number of adds they issued, which is zero when the list is empty
        // or every entry was skipped.
        if (added == 0) {
            setResult(LoisirFragment.DID_CHANGE, new Intent());
            finish();
        }
    }

    /*Configuration de la toolbar*/
    private void setupToolbar() {
        String title= getResources().getString(R.string.editTitleCountries);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView text = toolbar.findViewById(R.id.toolbar_title);
        // The title font is loaded from the app's assets each time the toolbar is set up.
        text.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/quenda_medium.otf"));
        text.setText(title);
        setSupportActionBar(toolbar);
        // Blanks the default title so only the custom TextView title shows.
        getSupportActionBar().setTitle("");
        // Turns on the up arrow, which onOptionsItemSelected handles as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    /*Bouton de retour dans la toolbar*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up runs onBackPressed, so it saves just as the back key does instead of only
                // closing.
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadUserInfos(String userId, String accessToken) {
        // Local client from the same getClient call, separate from the field.
        WaiterService client = WaiterApi.getInstance().getClient();
        // Builds {"include":"country","where":{"myuserId":userId}}, sent as a string, so each
        // entry comes back with its Country filled in, which populate needs for the name.
        JsonObject filter = new JsonObject();
        filter.addProperty("include", "country");
        JsonObject where = new JsonObject();
        where.addProperty("myuserId", userId);
        filter.add("where", where);

        client.getuserCountries(filter.toString(), accessToken).enqueue(new Callback<List<UserCountry>>() {
            @Override
            public void onResponse(Call<List<UserCountry>> call, Response<List<UserCountry>> response) {
                // A null body or a failure calls nothing, so no rows are built and only the
                // layout's own views show.
                if (response.body() != null) {
                    populate(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<UserCountry>> call, Throwable throwable) {
            }
        });
    }

    /**
     * Edits made in onActivityResult run before onResume reloads, so a list that is already filled
     * is kept and the server copy is used only when it is empty and nothing was deleted. Otherwise
     * unsaved choices would be lost.
     */
    private void populate(List<UserCountry> countryList) {
        if ((listCountries == null || listCountries.isEmpty()) && listCountriesToDelete.isEmpty()) {
            // Assigns the response list itself, so later edits change that list.
            listCountries = countryList;
        }
        // Sorts by ascending position so that index i holds slot i+1 when positions run 1..n,
        // which the click handlers and onActivityResult rely on. For example, positions 3, 1, 2
        // become 1, 2, 3.
        Collections.sort( listCountries, new Comparator<UserCountry>() {
            public int compare(UserCountry m1, UserCountry m2) {

                return m1.getPosition() - m2.getPosition();
            }

        });

        LinearLayout rootLinearLayout = findViewById(R.id.rootLinearLayout);
        // Always builds five rows. With two countries, rows 1 and 2 show a name and an edit icon,
        // row 3 a plus icon, and rows 4 and 5 only a label. With five or more there is no plus
        // row, and only the first five are shown.
        for (int i = 0 ; i < 5 ; i++) {
            RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT ,LinearLayout.LayoutParams.WRAP_CONTENT);
            rlParams.setMargins(0,0,dpToPx(13), dpToPx(21));
            relativeLayout.setLayoutParams(rlParams);

            // Label "countryNumber"
            TextView countryLabelView = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams countryLabelViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            countryLabelViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
            countryLabelViewParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            countryLabelViewParams.setMarginStart(dpToPx(20));
            countryLabelView.setLayoutParams(countryLabelViewParams);
            countryLabelView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.waiter_black));
            // The label is the resource text followed by the 1-based slot number.
            countryLabelView.setText(getString(R.string.country_n) + (i + 1));
            relativeLayout.addView(countryLabelView);

            // Country name
            TextView countryNameView = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams countryNameParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            countryNameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            countryNameParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            countryNameParams.setMarginEnd(dpToPx(44));
            countryNameView.setEllipsize(TextUtils.TruncateAt.END);
            countryNameView.setLayoutParams(countryNameParams);
            countryNameView.setMaxLines(1);
            countryNameView.setMaxWidth(dpToPx(200));
            countryNameView.setTextColor(ContextCompat.getColor(getApplicationContext(),  R.color.waiter_pink_3));
            // Filled slot: the name, the label and the edit icon each open the chooser with the
            // current country id and the 1-based position. The log letters A, B and C tell which
            // one was tapped.
            if (listCountries.size()>i) {
                final UserCountry currentCountry = listCountries.get(i);
                if (listCountries.size()>i && listCountries.get(i) != null) {
                    countryNameView.setText(currentCountry.getCountry().getCountryName());
                    // The loop index is copied into a final local so the listener keeps this row's
                    // slot.
                    final  int pos = i;
                    /*Update country on country name click*/
                    countryNameView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Intent intent = new Intent(MyHobbiesEditCountries.this, MyHobbiesChooseCountry.class);
                            intent.putExtra("countryId", currentCountry.getCountry().getId());
                            Log.d(TAG, "A"+(pos+ 1));
                            intent.putExtra("position", pos + 1);
                            startActivityForResult(intent,ADD_COUNTRY);
                        }
                    });

                    /*Update country on label click*/
                    countryLabelView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Intent intent = new Intent(MyHobbiesEditCountries.this, MyHobbiesChooseCountry.class);
                            intent.putExtra("countryId", currentCountry.getCountry().getId());
                            intent.putExtra("position", pos + 1);
                            Log.d(TAG, "B"+(pos+ 1));
                            startActivityForResult(intent,ADD_COUNTRY);
                        }
                    });

                }
                else
                    countryNameView.setText("");
                // The name view is added only for filled slots; the plus row and the label-only
                // rows get none.
                relativeLayout.addView(countryNameView);

                if (listCountries.size()>i && listCountries.get(i) != null) {
                    ImageView editIcon = new ImageView(getApplicationContext());
                    RelativeLayout.LayoutParams editIconParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    editIconParams.width = dpToPx(30);
                    editIconParams.height = dpToPx(20);
                    editIconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    editIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    editIcon.setImageResource(R.drawable.gestion_profil_modifier);
                    editIcon.setLayoutParams(editIconParams);
                    relativeLayout.addView(editIcon);
                    final int pos = i;
                    editIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MyHobbiesEditCountries.this, MyHobbiesChooseCountry.class);

                            intent.putExtra("countryId", currentCountry.getCountry().getId());
                            intent.putExtra("position", pos+1);
                            Log.d(TAG, "C"+(pos+ 1));
                            startActivityForResult(intent, ADD_COUNTRY);
                        }
                    });


                }

            }
            else  if (i == listCountries.size()){
                // The first empty slot gets a plus icon, placed where the name would be by the
                // same end margin.
                ImageView editIcon = new ImageView(getApplicationContext());
                RelativeLayout.LayoutParams editIconParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                editIconParams.width = dpToPx(25);
                editIconParams.height = dpToPx(25);
                editIconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                editIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                editIconParams.setMarginEnd(dpToPx(44));
                editIcon.setImageResource(R.drawable.add_country_button);
                editIcon.setLayoutParams(editIconParams);
                relativeLayout.addView(editIcon);
                final int pos = i;
                //Add a country on click on the plus icon
                editIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyHobbiesEditCountries.this, MyHobbiesChooseCountry.class);

                        // Sends only the position, with no countryId, so the chooser starts with
                        // nothing selected; logs D.
                        intent.putExtra("position", pos + 1);
                        Log.d(TAG, "D"+(pos+ 1));
                        startActivityForResult(intent, ADD_COUNTRY);


                    }
                });

            }
            // Each row is appended after the views that clear keeps.
            rootLinearLayout.addView(relativeLayout);
        }
    }

    public int dpToPx(int dp) {
        // Scales by the screen's horizontal dpi over the 160 dpi baseline. For example, at an xdpi
        // of 320, dpToPx(13) returns 26.
        return Math.round(dp * (getApplicationContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }
    /* Validate and go back to the main activity */
    private void onSave(){

        //When there is no country to delete
        final Integer[] j = {0};
        // Single-element arrays let the anonymous callbacks change the counters. j counts adds
        // issued and sets each one's index; k counts successful deletes.
        final Integer[] k = {0};
        // With nothing queued for deletion, the adds are sent right away.
        if  (listCountriesToDelete.size() == 0){
            for(final UserCountry p: listCountries) {
                JsonObject jObjectPos = new JsonObject();
                jObjectPos.addProperty("position", p.getPosition());
                if (!p.getId().equals("delete")) {
                    // Every kept entry is sent again, loaded ones included, with its current
                    // position, its 0-based add index and the full list size.
                    addCountry(p.getCountryId(), jObjectPos, j[0], listCountries.size());
                    j[0] = j[0] + 1;
                }
            }
            finishIfNothingToAdd(j[0]);


        }

        //Delete each country
        for (final Integer deletedId: listCountriesToDelete ) {
            // Deletes are sent together. Each success counts in k, and the one that brings k to
            // the list size starts the adds. A refused delete only logs its error body and a
            // failed one shows a toast; either way k falls short, no add is sent, and the screen
            // stays open.
            client.deleteUserCountry(((MyApplication) getApplication()).getCurrentUserId(), deletedId, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "response code"+response.code());
                        k[0] = k[0] +1;
                        if (k[0] == listCountriesToDelete.size()) {
                            //All element were deleted. Let's add now.
                            for(final UserCountry p: listCountries) {
                                JsonObject jObjectPos = new JsonObject();
                                jObjectPos.addProperty("position", p.getPosition());
                                if (!p.getId().equals("delete")) {
                                         addCountry(p.getCountryId(), jObjectPos, j[0], listCountries.size());
                                        j[0] = j[0] + 1;
                                }
                            }
                            finishIfNothingToAdd(j[0]);

                        }
                    }
                    else{
                        try
                        {
                            // The error body is parsed as JSON only to log it; a body that is not
                            // JSON ends in the catch.
                            String responseErrorBody = response.errorBody().string();
                            JSONObject json = new JSONObject(responseErrorBody);
                            Log.d(TAG, json.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }


                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    t.printStackTrace();
                    Log.e("MyHobbiesChooseCountry", "Erreur à la suppression du country existant");
                    Toast.makeText(MyHobbiesEditCountries.this.getApplicationContext(),
                            MyHobbiesEditCountries.this.getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }



    }

    /**
     * Back runs the same save sequence as the validate button instead of calling super. The screen
     * closes from addCountry once the last add is answered, or at once when there is none to add.
     */
    @Override
    public void onBackPressed() {
        // The counters belong to each press, so every press starts its own delete and add
        // sequence.
        final Integer[] j = {0};
        final Integer[] k = {0};
        // The same two paths as onSave: the adds go out at once when nothing is queued for
        // deletion.
        if  (listCountriesToDelete.size() == 0){
            for(final UserCountry p: listCountries) {
                JsonObject jObjectPos = new JsonObject();
                jObjectPos.addProperty("position", p.getPosition());
                if (!p.getId().equals("delete")) {
                    addCountry(p.getCountryId(), jObjectPos, j[0], listCountries.size());
                    j[0] = j[0] + 1;
                }

            }
            finishIfNothingToAdd(j[0]);


        }
        for (final Integer deletedId: listCountriesToDelete ) {
            // The adds wait until every delete has replied with success, as in onSave.
            client.deleteUserCountry(((MyApplication) getApplication()).getCurrentUserId(), deletedId, ((MyApplication) getApplication()).getAccessToken()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "response code"+response.code());
                        k[0] = k[0] +1;
                        if (k[0] == listCountriesToDelete.size()) {
                            //All element were deleted. Let's add now.
                            for(final UserCountry p: listCountries) {
                                JsonObject jObjectPos = new JsonObject();
                                jObjectPos.addProperty("position", p.getPosition());
                                if (!p.getId().equals("delete")) {
                                    addCountry(p.getCountryId(), jObjectPos, j[0], listCountries.size());
                                    j[0] = j[0] + 1;
                                }
                            }
                            // Closes here only if every entry was skipped; otherwise the reply to
                            // the last add closes the screen.
                            finishIfNothingToAdd(j[0]);

                        }
                    }
                    else{
                        try
                        {
                            String responseErrorBody = response.errorBody().string();
                            JSONObject json = new JSONObject(responseErrorBody);
                            Log.d(TAG, json.toString());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }


                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // A failed delete shows a toast and leaves the screen open, since the adds
                    // never start.
                    t.printStackTrace();
                    Log.e("MyHobbiesChooseCountry", "Erreur à la suppression du country existant");
                    Toast.makeText(MyHobbiesEditCountries.this.getApplicationContext(),
                            MyHobbiesEditCountries.this.getResources().getString(R.string.toast_unexpected_error), Toast.LENGTH_SHORT)
                            .show();
                }
            });

        }



    }

}
