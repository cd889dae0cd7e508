/*
 * A profile screen that shows one user's photos in a swipeable slider, fetched from the server
 * each time the screen resumes. onCreate inflates and wires the layout but does not show it.
 * onResume calls loadUserInfos, whose callback hands the user to populate, and populate fills the
 * slider and only then sets the content view. A failed call or an empty body closes the screen
 * instead. Every way out goes through onBackPressed, which returns RESULT_OK with a
 * "needUpdateOnResume" extra, and onStop empties the slider.
 */
package love.waiter.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Comparator;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.utils.LocaleUtils;
import love.waiter.android.dto.Upload;
import love.waiter.android.dto.User;
import love.waiter.android.services.WaiterService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfilCloe extends AppCompatActivity {

    private static final String TAG = "ProfilCloe";
    private SliderLayout sliderShow;
    /**
     * Character count of the contact_cloe title above which the button gets less room before its
     * icon: a 16-character title gets 20dp of padding, a 10-character one gets 40dp.
     */
    private static final int sendButtonTitleShortLength = 14;
    private View contentView;
    private ScrollView scrollView;
    private Intent intent;
    WaiterService client = WaiterApi.getInstance().getClient();
    /**
     * Sent back to the caller as the "needUpdateOnResume" extra by onBackPressed.
     */
    private Boolean needUpdateOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent and kept in a field so that populate can show it later; until
        // then every lookup goes through contentView, because the activity has no content yet.
        contentView = getLayoutInflater().inflate(R.layout.profil_cloe, null);
        intent = getIntent();

        // The bubble drawable is scaled to 23x20 dp and compressed before it becomes the button's
        // right-hand icon.
        BitmapDrawable bubble1 = (BitmapDrawable)getResources().getDrawable(R.drawable.bubble);
        Bitmap bubble1Bitmap = bubble1.getBitmap();
        Bitmap scaledBubble1Bitmap = Bitmap.createScaledBitmap(bubble1Bitmap, ActivitiesHelper.dpToPx(23, this), ActivitiesHelper.dpToPx(20, this), true);
        scaledBubble1Bitmap = ActivitiesHelper.compressBitmap(scaledBubble1Bitmap);
        BitmapDrawable d = new BitmapDrawable(getResources(), scaledBubble1Bitmap);

        Button sendAMessage = contentView.findViewById(R.id.sendAMessage);
        sendAMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        sendAMessage.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getString(R.string.contact_cloe).length() > sendButtonTitleShortLength ? 20 : 40, getResources().getDisplayMetrics()));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        sliderShow = contentView.findViewById(R.id.slider);
        // The slider's height is set to the screen width in pixels, making it square: a
        // 1080-px-wide screen gives a 1080-px-tall slider.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                displayMetrics.widthPixels);
        sliderShow.setLayoutParams(layoutParams);
        sliderShow.stopAutoCycle();

        contentView.findViewById(R.id.cross_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        scrollView = contentView.findViewById(R.id.scrollview);
        // On each scroll, the offset is compared with the screen width minus the status bar
        // height, which is the point where the square slider has passed under the status bar; with
        // 1080 px and a 63-px bar, the threshold is 1017.
        scrollView.getViewTreeObserver()
            .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    if(scrollView.getScrollY()>=displayMetrics.widthPixels - getStatusBarHeight()){
                        ActivitiesHelper.setStatusBarColor(ProfilCloe.this, R.color.waiter_black);
                    } else {
                        ActivitiesHelper.setStatusBarColor(ProfilCloe.this, R.color.waiter_black);
                    }
                }
            });

        // The send button closes the screen the same way the cross does, returning the same
        // result.
        contentView.findViewById(R.id.sendAMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The details are reloaded on every resume, using the "userId" extra and the application's
     * current access token.
     */
    @Override
    protected void onResume() {

        super.onResume();
        String userId = getIntent().getStringExtra("userId");
        String access_token = ((MyApplication) getApplication()).getAccessToken();

        loadUserInfos(userId, access_token);
    }

    private void loadUserInfos(final String userId, final String access_token){

        // Builds the filter {"include":["uploads"]} so that the user's photos come back with the
        // user, along with the device's language code.
        JsonObject jsonObject = new JsonObject();
        JsonArray attributesArray = new JsonArray();
        attributesArray.add("uploads");
        jsonObject.add("include", attributesArray);

        Call<User> call = client.userDetails(
                userId,
                jsonObject.toString(),
                access_token,
                LocaleUtils.getLanguageCode(getResources()));
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                // Retrofit gives a null body for unsuccessful responses, and populate treats null
                // as a reason to close.
                User user = response.body();
                populate(user, userId, access_token);
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                t.printStackTrace();
                // As with an empty answer, the screen says so and closes.
                Log.e("WAITER", "ERROR GETTING UserDetails");
                Toast.makeText(ProfilCloe.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        });
    }

    /**
     * The slides are cleared on stop; the reload in the next onResume rebuilds them.
     */
    @Override
    protected void onStop() {
        sliderShow.stopAutoCycle();
        sliderShow.destroyDrawingCache();
        sliderShow.removeAllSliders();
        super.onStop();
    }

    /**
     * Runs on the Retrofit callback. A null user closes the screen without ever setting the
     * content view.
     */
    private void populate(User user, String userId, String access_token) {

        if(user == null) {
            onBackPressed();
            return;
        }

        // A resume without a stop reloads too, so the slides of the last load go first.
        sliderShow.removeAllSliders();
        if(user.getUploads() != null && user.getUploads().size() > 0) {
            sliderShow.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.defaut_photo).setVisibility(View.GONE);
            // The uploads are sorted in place in ascending position order, so positions 2, 0, 1
            // are shown as 0, 1, 2.
            Collections.sort(user.getUploads(), new Comparator<Upload>() {
                public int compare(Upload o1, Upload o2) {
                    return o1.getPosition() - o2.getPosition();
                }
            });
            for (Upload upload : user.getUploads()) {
                DefaultSliderView slider_view = new DefaultSliderView(this);
                // Each upload's URL is a path appended to a fixed host prefix.
                slider_view.image("https://lb.example" + upload.getUrl());
                sliderShow.addSlider(slider_view);
            }

        }
        
        // The content view is only shown once the user details are loaded
        setContentView(contentView);
    }

    /**
     * Reads the platform's "status_bar_height" dimension in pixels and falls back to 0 when the
     * resource id is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Every way out (cross, send button, failed load, null user, hardware back) ends here and
     * reports RESULT_OK with the extra.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("needUpdateOnResume", needUpdateOnResume);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
