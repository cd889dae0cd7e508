package love.waiter.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import love.waiter.android.activities.TipsOfferNonSubscribers;
import love.waiter.android.common.ActivitiesHelper;
import love.waiter.android.common.SettingsStorage;
import love.waiter.android.fragments.MessagingFragment;
import love.waiter.android.fragments.ProfilAccueilFragment;
import love.waiter.android.fragments.TopBarFragment;
import love.waiter.android.fragments.suggestions.ChoicePageFragment;

/**
 * The app's shell: the top bar, and one section below it picked by the extra "fragment"
 * ("ChoicePageFragment", the default, "ProfilAccueilFragment" or "MessagingFragment"). The
 * sections read the other extras from this activity's intent.
 */
public class Main extends AppCompatActivity {

    public static final String CHOICE_PAGE = "ChoicePageFragment";
    public static final String PROFILE_HOME = "ProfilAccueilFragment";
    public static final String MESSAGING = "MessagingFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.topbar, new TopBarFragment()).commitNow();
            String section = getIntent().getStringExtra("fragment");
            showFragment(section != null ? section : CHOICE_PAGE);
        }

        // Flagged at sign-in for a non-VIP user while the offer runs; the offer screen clears it.
        if (SettingsStorage.getInstance(this).getShouldShowTipsOffer()) {
            startActivity(new Intent(this, TipsOfferNonSubscribers.class));
        }
    }

    /** Puts the named section below the top bar. */
    public void showFragment(String name) {
        Fragment fragment;
        if (PROFILE_HOME.equals(name)) {
            fragment = new ProfilAccueilFragment();
        } else if (MESSAGING.equals(name)) {
            fragment = new MessagingFragment();
        } else {
            fragment = new ChoicePageFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, fragment, name).commit();
    }

    /** Pops the gift up over the page, then lets it fade away. */
    public void startGiftAnimation() {
        View gift = findViewById(R.id.gift);
        gift.setScaleX(0f);
        gift.setScaleY(0f);
        gift.setAlpha(1f);
        gift.setVisibility(View.VISIBLE);
        gift.animate().scaleX(1f).scaleY(1f).setDuration(600).withEndAction(() ->
                gift.animate().alpha(0f).setStartDelay(1200).setDuration(400)
                        .withEndAction(() -> gift.setVisibility(View.GONE)));
    }
}
