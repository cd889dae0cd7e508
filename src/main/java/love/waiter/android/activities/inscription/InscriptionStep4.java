/*
 * Last signup screen: it welcomes the user and offers either the tutorial or the profile. The
 * layout is inflated first and wired through that view before setContentView. The current user is
 * fetched with uploads included, and the tutorial button is only wired once that answer arrives,
 * taking gender and lookingFor from it. The profile button and back both lead out of this screen,
 * to Main or to what lies below it, depending on the "referer" and "inscription" extras. Each
 * creation logs the complete-registration app event.
 */
package love.waiter.android.activities.inscription;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import love.waiter.android.Main;
import love.waiter.android.MyApplication;
import love.waiter.android.R;
import love.waiter.android.activities.tuto.Tuto;
import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InscriptionStep4 extends AppCompatActivity {

    private static final String TAG = "InscriptionStep4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent, so findViewById on this view works before it is set as content.
        final View layout = this.getLayoutInflater().inflate(R.layout.inscription_step_4, null);

        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        TextView welcome = layout.findViewById(R.id.welcomeLabel);

        welcome.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Billabong.ttf"));

        TextView launchTuto = layout.findViewById(R.id.buttonLaunchTuto);

        launchTuto.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/euphemia.ttf"));

        WaiterService service = WaiterApi.getInstance().getClient();

        JsonObject include = new JsonObject();
        JsonArray includeArray = new JsonArray();
        includeArray.add("uploads");
        include.add("include", includeArray);
        // The tutorial button gets its listener only when this call brings the details; until
        // then, or after a failure or an error answer, tapping it does nothing.
        service.userDetails(((MyApplication) getApplication()).getCurrentUserId(), include.toString(), ((MyApplication) getApplication()).getAccessToken(), LocaleUtils.getLanguageCode(getResources())).enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.body() == null) {
                    return;
                }
                layout.findViewById(R.id.buttonLaunchTuto).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent tuto = new Intent(InscriptionStep4.this, Tuto.class);
                        // The referer extra is passed on only when this screen was started with
                        // one.
                        if (getIntent().getStringExtra("referer") != null) {
                            tuto.putExtra("referer", getIntent().getStringExtra("referer"));
                        }
                        // Gender and lookingFor come from the fetched body, read at tap time.
                        tuto.putExtra("gender", response.body().get_details().getGender());
                        tuto.putExtra("lookingFor", response.body().get_details().getLookingFor());
                        InscriptionStep4.this.startActivity(tuto);
                        // Finishing keeps back from the tutorial from landing on this screen
                        // again.
                        InscriptionStep4.this.finish();
                    }
                });
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                Log.d(TAG, "userDetails Error");
            }
        });

        layout.findViewById(R.id.goToProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With referer "TopBarFragment" the screen just closes and returns to what lies
                // beneath. Otherwise Main starts in a new cleared task on ProfilAccueilFragment.
                if (getIntent().getStringExtra("referer") != null && getIntent().getStringExtra("referer").equals("TopBarFragment")) {
                    Log.d(TAG, "finiish");
                    InscriptionStep4.this.finish();
                } else {
                    Intent backToProfilMenu = new Intent(InscriptionStep4.this, Main.class);
                    backToProfilMenu.putExtra("fragment", "ProfilAccueilFragment");
                    backToProfilMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Step 3 sets "inscription" to true, so after a signup Main also gets
                    // needUpdateOnResume.
                    if (getIntent().getBooleanExtra("inscription", false)) {
                        backToProfilMenu.putExtra("needUpdateOnResume", true);
                    }
                    InscriptionStep4.this.startActivity(backToProfilMenu);
                    InscriptionStep4.this.finish();
                }
            }

        });


        setContentView(layout);

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        // Runs in onCreate, so it is logged again whenever the activity is created anew.
        logger.logEvent("fb_mobile_complete_registration");

    }

    @Override
    public void onBackPressed() {
        // Only the signup flow starts Main on the profile fragment with CLEAR_TOP and
        // needUpdateOnResume; in every case this screen then finishes.
        if (getIntent().getBooleanExtra("inscription", false)) {
            Intent backToProfilMenu = new Intent(this, Main.class);
            backToProfilMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backToProfilMenu.putExtra("fragment", "ProfilAccueilFragment");
            backToProfilMenu.putExtra("needUpdateOnResume", true);
            startActivity(backToProfilMenu);
        }
        finish();
    }
}
