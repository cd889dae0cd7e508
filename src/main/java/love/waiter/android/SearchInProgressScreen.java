/*
 * A waiting screen that pulses a "search in progress" text while it hands off to the daily-profile
 * lookup. When notification permission is missing, it first asks through OneSignal and continues
 * once the prompt is answered, whatever the answer. It then waits three seconds on the main thread
 * before calling ActivitiesHelper.getDailyProfileAndContinue. The "useCoupDouble" intent flag
 * changes the texts shown and is passed on to that call.
 */
package love.waiter.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.Continue;
import com.onesignal.OneSignal;

import love.waiter.android.api.WaiterApi;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.services.WaiterService;

public class SearchInProgressScreen extends AppCompatActivity {

    private static final String TAG = "SearchInProgressScreen";
    final WaiterService client = WaiterApi.getInstance().getClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_in_progress);

        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);

        // Loads a custom font from the assets and applies it to the heading.
        Typeface  snippet = Typeface.createFromAsset(getAssets(),
                "fonts/Billabong.ttf");

        TextView snippetText = findViewById(R.id.welcomeText);
        snippetText.setTypeface(snippet);

        animateText();

        final String userId = ((MyApplication) getApplication()).getCurrentUserId();
        final String access_token = ((MyApplication) getApplication()).getAccessToken();
        final Intent intent = getIntent();

        // In "useCoupDouble" mode the heading and body texts are swapped for other strings, and
        // the body is padded by 70dp on each side.
        if(intent.getBooleanExtra("useCoupDouble", false)) {
            ((TextView)findViewById(R.id.welcomeText)).setText(getString(R.string.go_again));
            ((TextView)findViewById(R.id.textView7)).setText(getString(R.string.waiter_for_double));
            findViewById(R.id.textView7).setPadding(ActivitiesHelper.dpToPx(70, this),0,ActivitiesHelper.dpToPx(70, this),0);
        }

        if(!OneSignal.getNotifications().getPermission()) {
            // The callback ignores promptResponse, so the flow goes on whether permission is
            // granted or refused.
            OneSignal.getNotifications()
                    .requestPermission(false, Continue.with(promptResponse -> {
                        getDailyProfileAndContinue(userId, access_token, intent);
                    }));
        } else {
            getDailyProfileAndContinue(userId, access_token, intent);
        }
    }

    private void getDailyProfileAndContinue(final String userId, final String access_token, final Intent intent) {
        // A handler on the main looper runs the hand-off on the UI thread, after a 3000 ms delay
        // counted from this call.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left in the meantime hands nothing on.
                if (isDestroyed()) {
                    return;
                }
                ActivitiesHelper.getDailyProfileAndContinue(SearchInProgressScreen.this, userId, access_token, intent.getBooleanExtra("useCoupDouble", false));
            }
        }, 3000);
    }

    /**
     * Two 1500 ms fades start each other when they end, beginning with the fade-out, so the text
     * disappears and reappears every three seconds for as long as the animations keep running.
     */
    private void animateText() {
        final TextView textSearchInProgress = findViewById(R.id.searchInProgress);
        final Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(1500);

        final Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setDuration(1500);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textSearchInProgress.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textSearchInProgress.startAnimation(out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        textSearchInProgress.startAnimation(out);
    }

}
