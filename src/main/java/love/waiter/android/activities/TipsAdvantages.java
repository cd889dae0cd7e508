/*
 * Shows how many tips the user has, 0 when the extra is absent, and offers a close button and a
 * way to the subscription plans.
 */
package love.waiter.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import love.waiter.android.R;
import love.waiter.android.common.ActivitiesHelper;

/** The user's tips ("availableTips") and what tips are for, with the way to premium. */
public class TipsAdvantages extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivitiesHelper.setStatusBarColor(this, R.color.waiter_black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tips_advantages);
        ((TextView) findViewById(R.id.availableTips)).setText(getString(R.string.available_tips,
                getIntent().getIntExtra("availableTips", 0)));
        findViewById(R.id.cross_close).setOnClickListener(v -> onBackPressed());
        // SubscriptionPlan is opened on top, so closing it without buying comes back to this
        // screen.
        findViewById(R.id.becomePremium).setOnClickListener(v -> startActivity(new Intent(this, SubscriptionPlan.class)));
    }
}
